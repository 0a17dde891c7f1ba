package com.oblatix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of the item it is given: the "dataURL" in the item's JSON (an embassy's
 * page, from the embassies list or the map's More button).
 */
public class BT_webView extends BT_frag_base {

	private String fragmentName = "BT_webView";

	public WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BT_debugger.showIt(this.fragmentName + ":onCreateView");
		View thisScreensView = inflater.inflate(R.layout.bt_screen_webview, container, false);

		// A missing dataURL gives "", which is passed to loadUrl unchanged.
		String dataURL = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "dataURL", "");
		BT_debugger.showIt(this.fragmentName + ": loading " + dataURL);

		this.webView = (WebView) thisScreensView.findViewById(R.id.webView);
		// JavaScript is on so that pages needing scripts still work.
		this.webView.getSettings().setJavaScriptEnabled(true);
		// links open in this screen, not in the browser
		this.webView.setWebViewClient(new WebViewClient());
		// Loads each time the view is created, so returning to the screen loads the page again.
		this.webView.loadUrl(dataURL);

		return thisScreensView;
	}

	@Override
	public void onResume() {
		super.onResume();
		BT_debugger.showIt(this.fragmentName + ":onResume");
	}
}
