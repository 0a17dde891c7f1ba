/*
 * Shows a notification as a screen: the screen data's "infoText" (or else "message") property is
 * wrapped in a styled HTML page and shown in a WebView, and a Continue button closes the screen.
 * Dismissing a notification whose item type is "cici_notification" and whose JSON
 * "notificationType" is "welcome" first stores the current Unix time as the "firstLaunchDate"
 * preference. The WebView client sends mailto links to an email intent instead of loading them.
 * The lifecycle and menu overrides log, keep the options menu enabled, and set the toolbar title
 * on each resume.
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
import android.widget.Button;

public class cici_popUpNotification extends BT_frag_base {

    /**
     * Used only as the prefix of this fragment's debug log lines.
     */
    private String fragmentName = "cici_popUpNotification";

    public WebView webView = null;
    public Button btnContinue = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screenData is read again later for the notification type and its text, so it must be set
        // before the view is built.
        BT_debugger.showIt(fragmentName + ": onCreate: " + screenData.getItemId());

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisScreensView = inflater.inflate(R.layout.cici_pop_up_notification, container, false);

        // Continue Button
        btnContinue = (Button) thisScreensView.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // dismissing the welcome notification records the first launch date
                try {
                    // Both checks must pass; getString throws when "notificationType" is missing,
                    // and that exception, like any other here, is swallowed so the button still
                    // closes the screen.
                    if (screenData.getItemType().equalsIgnoreCase("cici_notification") && screenData.getJsonObject().getString("notificationType").equalsIgnoreCase("welcome")) {
                        BT_strings.setPrefString("firstLaunchDate", BT_dates.fnGetDateNowUNIX());
                    }
                } catch (Exception ex) {

                }

                // Runs whether or not the launch date was saved, so a bad screen payload never
                // traps the user on this screen.
                getActivity().onBackPressed();
            }
        });

        // Load WebView with the Description
        webView = (WebView) thisScreensView.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A scale of 0 leaves the WebView at its default zoom level.
        webView.setInitialScale(0);

        // JavaScript is on, so scripts inside the supplied HTML text will run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {

            // INTERCEPT anything that looks like an email, set it up to open in a new email app using Android's built in
            // intent
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean processed = false;
                // Only mailto URLs are taken over; any other URL returns false, so the WebView
                // loads it itself.
                if (url.startsWith("mailto:")) {

                    processed = true; // always true, to stop WebView from processing

                    // MailTo.parse splits the link into address, subject, body and cc; cc is
                    // attached only when the link has one.
                    MailTo mt = MailTo.parse(url);
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[] { mt.getTo() });
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { mt.getCc() });
                    // The message/rfc822 type marks the intent as an email, so the chooser offers
                    // mail apps.
                    intent.setType("message/rfc822");
                    startActivity(intent);
                }
                return processed;
            }

            // onPageFinished - front end to let us know Webpage is done
            @Override
            public void onPageFinished(WebView view, String url) {
                BT_debugger.showIt(fragmentName + ":onPageFinished finished Loading: " + url);
            }

            // log errors returned by WebView
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                BT_debugger.showIt(fragmentName + ":onReceivedError ERROR loading url: " + failingUrl + " Description: " + description);
            }

        });

        // Fill Webview with HTML
        String useHTML = "<html><body><head>";
        useHTML += "<style type='text/css'>";
        useHTML += "body{padding:10px; font-family:'Helvetica Neue', Arial, Sans-Serif; background-color:#FFFFFF; color:#323232; font-size:110%;}";
        useHTML += "img{margin-bottom:5px;}";
        useHTML += "</style>";
        useHTML += "</head>";
        // "infoText" wins when both keys exist; with neither key the page holds only the style and
        // the blank padding below.
        if (screenData.getJsonObject().has("infoText")) {
            useHTML += BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "infoText", "");
        } else if (screenData.getJsonObject().has("message")) {
            useHTML += BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "message", "");
        }
        // Ten empty paragraphs add blank space below the text, so the end of the message can be
        // scrolled up from the page's bottom edge.
        useHTML += "<p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p>";
        useHTML += "<p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p><p>&nbsp;</p>";
        useHTML += "</body></html>";
        // No base URL is given, so relative links and images in the HTML have nothing to resolve
        // against.
        webView.loadDataWithBaseURL("", useHTML, "text/html", "UTF-8", "");

        return thisScreensView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        // The options menu is re-enabled at each lifecycle step, not just in onCreate.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");
        // The title is set on each resume so it is put back when the user returns to this screen
        // from another.
        BT_activity_main.toolbar.setTitle(getString(R.string.cici_notification));
        setHasOptionsMenu(true);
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
