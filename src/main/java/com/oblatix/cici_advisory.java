/*
 * Shows one travel alert in a WebView, using the item the list screen passes in through
 * setScreenData. onCreateView sets up the WebView and its client. The client turns mailto links
 * into an email intent, lets other links load in place, and hides progress when a page finishes or
 * fails. onResume adds an info icon to the shared toolbar, reads title, pubDate and html from the
 * item's JSON, and loads them as one generated page.
 */
package com.oblatix;

import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class cici_advisory extends BT_frag_base {
    private String fragmentName = "cici_advisory";
    public WebView webView = null;
    public View thisScreensView;
    public String pubDate = "";
    public String title = "";
    public String html = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisScreensView = inflater.inflate(R.layout.cici_advisory, container, false);
        // Progress is hidden by onPageFinished, by onReceivedError, or at the end of onResume,
        // whichever comes first.
        BT_activity_main.showProgress();

        webView = (WebView) thisScreensView.findViewById(R.id.webView);

        webView.setBackgroundColor(Color.TRANSPARENT);
        // A scale of 0 leaves the initial zoom to the WebView's default.
        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links are handed to an email app, with the recipient, body and subject
                // parsed from the URL. Returning true stops the WebView from loading the link
                // itself.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                    // CC is added only when the mailto URL contains one.
                    if (mt.getCc() != null) emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{mt.getCc()});
                    // This type marks the intent as an email message, so mail apps offer to handle
                    // it.
                    emailIntent.setType("message/rfc822");
                    startActivity(emailIntent);
                    return true;
                } else {
                    // Returning false lets the WebView load every other URL itself.
                    return false;
                }
            }

            public void onPageFinished(WebView view, String url) {
                BT_debugger.showIt(fragmentName + ":onPageFinished finished Loading: " + url);
                BT_activity_main.hideProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                BT_debugger.showIt(fragmentName + ":onReceivedError ERROR loading url: " + failingUrl + " Description: " + description);
                BT_activity_main.hideProgress();
            }
        });
        return thisScreensView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");
        setHasOptionsMenu(true);
        String title = "Travel Advisory";
        BT_activity_main.toolbar.setTitle(title);
        ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
        imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgIcon.setImageResource(R.drawable.cici_info);
        imgIcon.setTag(101);
        imgIcon.setClickable(true);
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BT_activity_main.showInfoScreen();
            }
        });
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams((Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        layoutParams.setMargins(0, 0, 20, 0);
        BT_activity_main.toolbar.addView(imgIcon, layoutParams);


        // getString throws on a missing key, which skips the reads after it. Those fields keep
        // their earlier values, which are empty text on first display.
        try {
            pubDate = screenData.getJsonObject().getString("pubDate");
            title = screenData.getJsonObject().getString("title");
            html = screenData.getJsonObject().getString("html");
        } catch (Exception e) {
            BT_debugger.showIt(fragmentName + ":onResume EXCEPTION " + e.toString());

        }
        String useHTML = "<html>";
        useHTML = useHTML + "<head>";
        useHTML = useHTML + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";
        useHTML = useHTML + "<style type=\"text/css\">";
        useHTML = useHTML + "body{padding:10px; font-family:helvetica; color:#333333}";
        useHTML = useHTML + ".title{font-size:110%; font-weight:800}";
        useHTML = useHTML + ".pubDate{font-size:90%; color:#61A60E; padding-bottom:15px;}";
        useHTML = useHTML + "</style>";
        useHTML = useHTML + "</head>";
        useHTML = useHTML + "<body>";
        // The title and date are HTML-escaped, so characters such as < and & show as text. The
        // html field that follows is inserted as markup.
        useHTML = useHTML + "<div class='title'>" + TextUtils.htmlEncode(title) + "</div>";
        useHTML = useHTML + "<div class='pubDate'>" + TextUtils.htmlEncode(pubDate) + "</div>";
        useHTML = useHTML + html + "";
        useHTML = useHTML + "</body>";
        useHTML = useHTML + "</html>";

        webView.getSettings().setJavaScriptEnabled(true);
        // The page is loaded straight from the string, with an empty base URL and history URL.
        webView.loadDataWithBaseURL("", useHTML, "text/html", "UTF-8", "");
        // Hides progress as soon as loading has been requested; it does not wait for the page to
        // finish.
        BT_activity_main.hideProgress();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }
}
