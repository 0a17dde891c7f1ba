/*
 * Displays one notification: its subject as a headline, an optional date line, and its HTML body
 * inside a WebView. Subject, date and body all come from the screen data's JSON, so screenData
 * must be set before the fragment is created. Mailto links in the body are turned into an
 * email-sending intent instead of being loaded in the WebView.
 */
package com.oblatix;

import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class cici_notification extends BT_frag_base {

	private String fragmentName = "cici_notification";

	public TextView txtHeadline;
	public TextView txtDate;
	public WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BT_debugger.showIt(this.fragmentName + ": onCreate: " + this.screenData.getItemId());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View thisScreensView = inflater.inflate(R.layout.cici_notification, container, false);

		this.txtHeadline = (TextView) thisScreensView.findViewById(R.id.txtHeadline);
		this.txtDate = (TextView) thisScreensView.findViewById(R.id.txtDate);

		// A missing key falls back to an empty string through the default argument.
		String headline = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "subject", "");
		String date = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dateStampUTC", "");

		this.txtHeadline.setText(headline);

		// An empty date hides its view with GONE, so it takes up no space.
		if (date.length() > 0) {
			this.txtDate.setText(date);
		} else {
			this.txtDate.setVisibility(View.GONE);
		}

		this.webView = (WebView) thisScreensView.findViewById(R.id.webView);
		this.webView.setBackgroundColor(Color.TRANSPARENT);
		// A scale of 0 leaves the WebView at its default scale.
		this.webView.setInitialScale(0);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSupportZoom(false);
		this.webView.getSettings().setBuiltInZoomControls(false);
		this.webView.setVerticalScrollBarEnabled(true);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A mailto link becomes an ACTION_SEND intent carrying the address, body, subject
				// and, when present, the CC address. Returning true stops the WebView from
				// navigating. Any other URL returns false and loads in the WebView.
				if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
					intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					if (mt.getCc() != null) intent.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
					// The message/rfc822 type limits the chooser to apps that handle email.
					intent.setType("message/rfc822");
					startActivity(intent);
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				BT_debugger.showIt(fragmentName + ":onPageFinished finished Loading: " + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				BT_debugger.showIt(fragmentName + ":onReceivedError ERROR loading url: " + failingUrl + " Description: " + description);
			}
		});

		// BUILD THE HTML
		String useHTML = "<html><body><head>";
		useHTML += "<style type='text/css'>";
		useHTML += "body{padding:10px; font-family:'Helvetica Neue', Arial, Sans-Serif; background-color:#FFFFFF; color:#323232; font-size:110%;}";
		useHTML += "img{margin-bottom:5px;}";
		useHTML += "</style>";
		useHTML += "</head>";
		// infoText takes precedence over message when both exist. With neither, the page holds
		// only the style block and the padding. The chosen value is inserted as raw HTML.
		if (screenData.getJsonObject().has("infoText")) {
			useHTML += BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "infoText", "");
		} else if (screenData.getJsonObject().has("message")) {
			useHTML += BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "message", "");
		}
		// Ten empty paragraphs add blank space below the body.
		useHTML += "<p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p>";
		useHTML += "<p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p>";
		useHTML += "</body></html>";

		// Loads the page from the string built above, with empty base and history URLs.
		this.webView.loadDataWithBaseURL("", useHTML, "text/html", "UTF-8", "");

		return thisScreensView;
	}

	@Override
	public void onStart() {
		super.onStart();
		BT_debugger.showIt(this.fragmentName + ":onStart");
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		BT_debugger.showIt(this.fragmentName + ":onResume");
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		BT_debugger.showIt(this.fragmentName + ":onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BT_debugger.showIt(this.fragmentName + ":onOptionsItemSelected: " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}

}
