/*
 * Redeems promo codes in two server round trips. Get Info sends a "getPromoCodeInfo" GET request
 * with the entered code; a reply carrying "promoDesc" reveals the redeem panel with the code's
 * description and minute value. Redeem then sends "redeemPromoCode"; a reply carrying "userGuid"
 * is cached, copied into the root user's credit and minute fields, and drawn into the main
 * activity's usage donut and labels. Both requests share the static fields apiCommand and useURL,
 * which are set before an APITask is started; the task fetches useURL in the background and
 * onPostExecute uses apiCommand to decide how to read the reply. Any other reply, or a parse
 * failure, ends in an alert.
 */
package com.oblatix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class cici_promoCode extends BT_frag_base {

    private String fragmentName = "cici_promoCode";

    /**
     * Static and shared by every request; onPostExecute reads the value current when it runs, not
     * the one set when its task was started.
     */
    public static String apiCommand = "";
    /**
     * Reset to empty at the start of each request, so it stays empty when the fetch fails.
     */
    public static String apiResults = "";
    /**
     * Rebuilt from cici_appDelegate.appApiURL on every request, never appended to a previous URL.
     */
    public static String useURL = "";

    public View thisScreensView = null;
    public LinearLayout layoutEntry;
    public EditText txtPromoCode;
    public Button btnGetInfo;
    public LinearLayout layoutRedeem;
    public TextView txtPromoDesc;
    public TextView txtMinuteValue;
    public Button btnRedeem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisScreensView = inflater.inflate(R.layout.cici_promo_code, container, false);

        // Get Info Button
        layoutEntry = (LinearLayout) thisScreensView.findViewById(R.id.layoutEntry);
        txtPromoCode = (EditText) thisScreensView.findViewById(R.id.txtPromoCode);
        btnGetInfo = (Button) thisScreensView.findViewById(R.id.btnGetInfo);
        btnGetInfo.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                fnGetInfo();
            }
        });

        // Redeem Layout
        layoutRedeem = (LinearLayout) thisScreensView.findViewById(R.id.layoutRedeem);
        txtPromoDesc = (TextView) thisScreensView.findViewById(R.id.txtPromoDesc);
        txtMinuteValue = (TextView) thisScreensView.findViewById(R.id.txtMinuteValue);
        btnRedeem = (Button) thisScreensView.findViewById(R.id.btnRedeem);
        btnRedeem.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                fnRedeem();
            }
        });

        // The redeem panel stays hidden until a lookup reply contains "promoDesc".
        layoutRedeem.setVisibility(View.GONE);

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

        // Title
        String title = "Redeem Promo Code";
        BT_activity_main.toolbar.setTitle(title);

        // Info button
        ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
        imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgIcon.setImageResource(R.drawable.cici_info);
        // A new icon, tagged 101, is created and added to the shared toolbar on each resume.
        imgIcon.setTag(101);
        imgIcon.setClickable(true);
        imgIcon.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                BT_activity_main.showInfoScreen();
            }
        });
        Toolbar.LayoutParams layoutParams=new Toolbar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layoutParams.setMargins(0,0,20, 0);
        BT_activity_main.toolbar.addView(imgIcon,layoutParams);
    }

    public void fnGetInfo() {
        BT_debugger.showIt(fragmentName + ":fnGetInfo");

        // Hides any redeem panel left from an earlier lookup while the new code is checked.
        layoutRedeem.setVisibility(View.GONE);

        boolean pass = true;
        String message = "";

        String promoCode = txtPromoCode.getText().toString();
        // Only an empty field fails; a code of spaces passes and is sent as is.
        if (promoCode.length() < 1) {
            pass = false;
            message += "Promo Code required\n";
        }

        if (pass) {
            // The progress indicator is hidden in onPostExecute once the reply arrives.
            BT_activity_main.showProgress();

            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(txtPromoCode.getWindowToken(), 0);

            apiCommand = "getPromoCodeInfo";

            useURL = cici_appDelegate.appApiURL;
            try {
                // Every value is URL-encoded as UTF-8; uid and userGuid both carry the user guid.
                // If any step throws (for instance URLEncoder on a null value), the error is
                // logged and the partly built URL is still sent below.
                useURL += "/?command=" + apiCommand;
                useURL += "&uid=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootUser().getUserGuid(), "UTF-8");
                useURL += "&userGuid=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootUser().getUserGuid(), "UTF-8");
                useURL += "&appGuid=" + URLEncoder.encode(cici_appDelegate.rootApp.getAppGuid(), "UTF-8");
                // A fresh GUID is made for each request.
                useURL += "&requestId=" + URLEncoder.encode(BT_strings.fnCreateGuid(), "UTF-8");
                useURL += "&sessionToken=" + URLEncoder.encode(cici_appDelegate.appApiSessionToken, "UTF-8");
                useURL += "&deviceId=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootDevice().getDeviceId(), "UTF-8");

                useURL += "&promoCode=" + URLEncoder.encode(txtPromoCode.getText().toString(), "UTF-8");
            } catch (Exception ex) {
                BT_debugger.showIt(fragmentName + ": getPromoCodeInfo EXCEPTION (1): " + ex.toString());
            }

            // An AsyncTask runs only once, so each request builds a new one; the "" parameter is
            // never read, because the task takes its URL from useURL.
            APITask postToServerTask = new APITask();
            postToServerTask.execute(new String[]{ "" });
        } else {
            showAlert("Opps, we need more info", message);
        }
    }

    public void fnRedeem() {
        BT_debugger.showIt(fragmentName + ":fnRedeem");

        boolean pass = true;
        String message = "";

        if (pass) {
            BT_activity_main.showProgress();

            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(txtPromoCode.getWindowToken(), 0);

            apiCommand = "redeemPromoCode";

            useURL = cici_appDelegate.appApiURL;
            try {
                useURL += "/?command=" + apiCommand;
                useURL += "&uid=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootUser().getUserGuid(), "UTF-8");
                useURL += "&userGuid=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootUser().getUserGuid(), "UTF-8");
                useURL += "&appGuid=" + URLEncoder.encode(cici_appDelegate.rootApp.getAppGuid(), "UTF-8");
                useURL += "&requestId=" + URLEncoder.encode(BT_strings.fnCreateGuid(), "UTF-8");
                useURL += "&sessionToken=" + URLEncoder.encode(cici_appDelegate.appApiSessionToken, "UTF-8");
                useURL += "&deviceId=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootDevice().getDeviceId(), "UTF-8");

                // Sends whatever the field holds at the time of the tap, read again from the text
                // box rather than kept from the lookup.
                useURL += "&promoCode=" + URLEncoder.encode(txtPromoCode.getText().toString(), "UTF-8");
            } catch (Exception ex) {
                BT_debugger.showIt(fragmentName + ": redeemPromoCode EXCEPTION (1): " + ex.toString());
            }

            APITask postToServerTask = new APITask();
            postToServerTask.execute(new String[]{ "" });
        } else {
            showAlert("Opps, we need more info", message);
        }
    }

    /**
     * Sends useURL as a plain GET and hands back the body with newlines stripped. On failure it
     * returns an empty string.
     */
    private class APITask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            BT_debugger.showIt(fragmentName + ": APITask doInBackground");

            URL url;
            // the URL carries the session token, so only the command is logged
            BT_debugger.showIt(fragmentName + ": APITask command: " + apiCommand);
            apiResults = "";

            try {
                // Open up and read data from web link using HTTP GET
                url = new URL(useURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Read timeout of 15000 ms, i.e. 15 seconds of waiting for data once connected.
                urlConnection.setReadTimeout(15000);
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader r = new BufferedReader(isw);
                StringBuilder stringResults = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    stringResults.append(line);
                }
                apiResults = stringResults.toString();

                // The stream is closed only on the success path; after an exception the method
                // returns the empty apiResults.
                in.close();
            } catch (Exception ex) {
                BT_debugger.showIt(fragmentName + ": doInBackground EXCEPTION (1): " + ex.toString());
            }

            return apiResults;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so it may change views directly.
            BT_debugger.showIt(fragmentName + ":APITask onPostExecute RESULT: " + result);

            BT_activity_main.hideProgress();

            // An empty reply (a failed fetch) or a one-character reply both take the network-error
            // branch at the bottom.
            if (result.length() > 1) {
                // Process Result
                // stays unless the reply is read as a success or as the server's own message
                String errorMessage = "Your promo code could not be checked. Please try again.";
                String minValue = "";

                try {
                    JSONObject objRaw = new JSONObject(result.toString());
                    // Without a "response" key nothing below runs and the default error message
                    // stays.
                    if (objRaw != null && objRaw.has("response")) {
                        // "response.resultsData" must exist. If it is missing, an exception skips
                        // to the catch and the error alert is shown.
                        JSONObject objResultsData = objRaw.getJSONObject("response").getJSONObject("resultsData");

                        // For a lookup, the presence of "promoDesc" means the code is valid;
                        // "minuteValue" is then required, and if missing getString throws into the
                        // catch with the default error.
                        if (apiCommand.equals("getPromoCodeInfo")) {
                            if (objResultsData.has("promoDesc")) {
                                layoutRedeem.setVisibility(View.VISIBLE);
                                txtPromoDesc.setText(objResultsData.getString("promoDesc"));
                                txtMinuteValue.setText("Minutes: " + objResultsData.getString("minuteValue"));
                                minValue = objResultsData.getString("minuteValue");
                                errorMessage = "";
                            } else {
                                // The server's own "message" is shown; if that key is missing too,
                                // the exception leaves the default error.
                                errorMessage = objResultsData.getString("message");
                            }
                        }

                        if (apiCommand.equals("redeemPromoCode")) {
                            // For a redemption, the presence of "userGuid" marks success.
                            if (objResultsData.has("userGuid")) {
                                // Save results to cache
                                BT_fileManager.saveTextFileToCache(result.toString(),cici_appDelegate.cachedConfigDataFileName);

                                layoutRedeem.setVisibility(View.GONE);
                                layoutEntry.setVisibility(View.VISIBLE);

                                // Update Account
                                cici_appDelegate.rootApp.getRootUser().setAccountCredit(objResultsData.getString("accountCredit"));
                                cici_appDelegate.rootApp.getRootUser().setAccountMinutesUsed(objResultsData.getString("accountMinutesUsed"));
                                cici_appDelegate.rootApp.getRootUser().setAccountMinutesAvail(objResultsData.getString("accountMinutesAvail"));

                                // Update Account Arc
                                String percAvailableInfo = "0%";
                                String imgName = "perc_5.png";

                                // Defaults cover the edge cases: minutes available of 0 or less
                                // gives "0%" with perc_5.png, while minutes available with none
                                // used gives "100%". The strings must parse as integers, or a
                                // NumberFormatException lands in the catch after the account
                                // fields were already set.
                                if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0) {
                                    percAvailableInfo = "100%";
                                    imgName = "perc_100.png";
                                }

                                if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0 &&
                                        Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) > 0) {
                                    // used * 100 / avail is integer division done before the float
                                    // conversion, so the result is truncated: 7 used of 20
                                    // available gives 700 / 20 = 35, which passes "> 34" and shows
                                    // 35%.
                                    float percUsed = ((Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) * 100) / Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()));
                                    // Each threshold is one below a multiple of 5, so the
                                    // percentage is rounded down to a step of 5 with a floor of
                                    // 5%; any value of 100 or more, including more minutes used
                                    // than available, shows 100%.
                                    if (percUsed > 99) {
                                        imgName = "perc_100.png";
                                        percAvailableInfo = "100%";
                                    } else if (percUsed > 94) {
                                        imgName = "perc_95.png";
                                        percAvailableInfo = "95%";
                                    } else if (percUsed > 89) {
                                        imgName = "perc_90.png";
                                        percAvailableInfo = "90%";
                                    } else if (percUsed > 84) {
                                        imgName = "perc_85.png";
                                        percAvailableInfo = "85%";
                                    } else if (percUsed > 79) {
                                        imgName = "perc_80.png";
                                        percAvailableInfo = "80%";
                                    } else if (percUsed > 74) {
                                        imgName = "perc_75.png";
                                        percAvailableInfo = "75%";
                                    } else if (percUsed > 69) {
                                        imgName = "perc_70.png";
                                        percAvailableInfo = "70%";
                                    } else if (percUsed > 64) {
                                        imgName = "perc_65.png";
                                        percAvailableInfo = "65%";
                                    } else if (percUsed > 59) {
                                        imgName = "perc_60.png";
                                        percAvailableInfo = "60%";
                                    } else if (percUsed > 54) {
                                        imgName = "perc_55.png";
                                        percAvailableInfo = "55%";
                                    } else if (percUsed > 49) {
                                        imgName = "perc_50.png";
                                        percAvailableInfo = "50%";
                                    } else if (percUsed > 44) {
                                        imgName = "perc_45.png";
                                        percAvailableInfo = "45%";
                                    } else if (percUsed > 39) {
                                        imgName = "perc_40.png";
                                        percAvailableInfo = "40%";
                                    } else if (percUsed > 34) {
                                        imgName = "perc_35.png";
                                        percAvailableInfo = "35%";
                                    } else if (percUsed > 29) {
                                        imgName = "perc_30.png";
                                        percAvailableInfo = "30%";
                                    } else if (percUsed > 24) {
                                        imgName = "perc_25.png";
                                        percAvailableInfo = "25%";
                                    } else if (percUsed > 19) {
                                        imgName = "perc_20.png";
                                        percAvailableInfo = "20%";
                                    } else if (percUsed > 14) {
                                        imgName = "perc_15.png";
                                        percAvailableInfo = "15%";
                                    } else if (percUsed > 9) {
                                        imgName = "perc_10.png";
                                        percAvailableInfo = "10%";
                                    } else {
                                        imgName = "perc_5.png";
                                        percAvailableInfo = "5%";
                                    }
                                }

                                ((BT_activity_main)getActivity()).imgDonut.setImageDrawable(BT_fileManager.getDrawableByName(imgName));
                                ((BT_activity_main)getActivity()).txtPercent.setText(percAvailableInfo);
                                ((BT_activity_main)getActivity()).txtUsed.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed() + " Minutes Used");
                                ((BT_activity_main)getActivity()).txtRemaining.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail() + " Minutes Remaining");
                                // Clearing the message marks the redemption as a success for the
                                // alert step below.
                                errorMessage = "";
                            } else {
                                errorMessage = objResultsData.getString("message");
                            }
                        }
                    }
                } catch (Exception ex) {
                    BT_debugger.showIt(fragmentName + " onPostExecute EXCEPTION: " + ex.toString());
                }

                if (getActivity() == null) return; // the screen was left while the request ran
                // An empty errorMessage counts as success.
                if (errorMessage.length() < 1) {
                    // Success
                    if (apiCommand.equals("getPromoCodeInfo")) {
                        // minValue is the "minuteValue" string from the lookup reply.
                        showAlert("OK", "You entered a valid Promo Code, press the Redeem button to add " + minValue + " minutes to your account.");
                    }
                    // For a redemption only a generic confirmation is shown; the new figures are
                    // already in the main activity's labels.
                    if (apiCommand.equals("redeemPromoCode")) {
                        showAlert("Success", "Your account has been updated.");
                    }
                } else {
                    // Something went wrong, show message to user
                    BT_debugger.showIt(fragmentName + " onPostExecute ERROR: " + errorMessage);
                    showAlert("Something isn't right?", errorMessage);
                }
            } else {
                // Something went wrong, show message to user
                BT_activity_main.hideProgress();
                if (getActivity() == null) return; // the screen was left while the request ran
                // Also reached when the reply is non-empty but one character long.
                showAlert("Promo Code Error", "Something went wrong while trying connecting to the network. Make sure your device is online then try again.");
                BT_debugger.showIt(fragmentName + " onPostExecute results.length DEVICE OFFLINE");
            }
        }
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
