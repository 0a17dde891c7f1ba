/*
 * A sign-in screen fragment. fnSubmit checks that email and password are non-empty, shows the
 * shared progress spinner, builds a userLogIn query in the useURL field and starts an APITask. The
 * task POSTs that query off the main thread and keeps the reply in apiResults. onPostExecute
 * parses the JSON reply and copies the user record into the app-wide root user. On success it
 * unlocks the navigation drawer, fills the drawer header with name, avatar and minute usage, then
 * loads the welcome screen. The forgot and create links open other fragments, and onResume sets
 * the toolbar title and adds an info icon.
 */
package com.oblatix;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class cici_signIn extends BT_frag_base {
    private String fragmentName = "cici_signIn";
    /**
     * Raw response text from the last request. It is a field, so a failed read leaves whatever an
     * earlier request stored here.
     */
    public String apiResults = "";
    /**
     * Request URL with its query string, written by fnSubmit and read by APITask. The task reads
     * this field rather than its execute parameters.
     */
    public String useURL = "";
    /**
     * Set only when the server reports success; onPostExecute tests its length to choose between
     * the signed-in path and the invalid sign-in message.
     */
    public String loggedInUserGuid = "";

    public Button btnSubmit;
    public TextView txtCreate, txtForgot, txtVersion;
    public EditText txtEmail, txtPassword;
    public View thisScreensView;

    public static TextView txtUserName;
    public static TextView txtUsed;
    public static TextView txtRemaining;
    public static TextView txtPercent;
    public static ImageView imgDonut;
    public static ProgressDialog progressSpinner = null;

    /**
     * doInBackground runs on a worker thread and only does the network I/O. onPostExecute runs on
     * the UI thread, so all view and root-user updates happen there.
     */
    private class APITask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            BT_debugger.showIt("BT_activity_main: APITask doInBackground");
            HttpURLConnection urlConnection = null;

            // The regex masks the password value up to the next '&', so the logged URL never shows
            // it.
            BT_debugger.showIt("cici_signIn: doInBackground usURL: " + useURL.replaceAll("password=[^&]*", "password=***"));
            try {
                // The query goes in a POST body, so the password stays out of the URL and the logs.
                URL url = new URL(useURL.substring(0, useURL.indexOf('?')));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setDoOutput(true);
                // Writing to the output stream with doOutput set makes the request a POST. The
                // body is the query after the '?', for example
                // "command=userLogIn&uid=...&password=...".
                urlConnection.getOutputStream().write(useURL.substring(useURL.indexOf('?') + 1).getBytes("UTF-8"));
            } catch (Exception ex) {
                // If setup fails, urlConnection may still be null. getInputStream below then
                // throws, and the outer catch logs it.
                BT_debugger.showIt("cici_signIn: doInBackground EXCEPTION (1): " + ex.toString());
            }

            try {
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                try {
                    // Read Server Response
                    BufferedReader reader = new BufferedReader(isw);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // readLine drops line breaks, so a multi-line reply is joined into one string.
                    // That does not affect JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    apiResults = sb.toString();
                    in.close();

                } catch (Exception ex2) {
                    BT_debugger.showIt("cici_signIn: doInBackground EXCEPTION (2): " + ex2.toString());
                }

            } catch (Exception ex) {
                BT_debugger.showIt("cici_signIn: doInBackground EXCEPTION (2): " + ex.toString());
            } finally {
                // Runs whether or not reading succeeded, so the connection is released on every
                // path.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return apiResults;
        }


        @Override
        protected void onPostExecute(String result) {
            BT_debugger.showIt("cici_signIn:APITask onPostExecute RESULT: " + result);
            // An empty or one-character reply skips parsing, and the flow falls through to the
            // invalid sign-in message.
            if (result.length() > 1) {
                try {
                    JSONObject objRaw = new JSONObject(result.toString());
                    if (objRaw != null) {

                        boolean hasResponse = objRaw.has("response");
                        if (hasResponse) {
                            // The raw reply is cached whenever it has a "response" key, whatever
                            // its status.
                            BT_fileManager.saveTextFileToCache(result.toString(), cici_appDelegate.cachedConfigDataFileName);

                            JSONObject objResponse = objRaw.getJSONObject("response");
                            // resultsData is read before the status check because both branches
                            // need it: user fields on success, "message" on failure.
                            JSONObject objResultsData = objResponse.getJSONObject("resultsData");
                            String responseStatus = objResponse.getString("status");
                            if (responseStatus.equalsIgnoreCase("success")) {
                                BT_debugger.showIt(fragmentName + " onPostExecute SUCCESS");
                                // Each getString throws if its key is missing. The catch below
                                // then skips the rest, which can leave the root user partly
                                // filled.
                                loggedInUserGuid = objResultsData.getString("userGuid");

                                cici_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
                                cici_appDelegate.rootApp.getRootUser().setId(objResultsData.getString("userGuid"));
                                cici_appDelegate.rootApp.getRootUser().setGuid(objResultsData.getString("userGuid"));
                                cici_appDelegate.rootApp.getRootUser().setGuid(objResultsData.getString("userGuid"));
                                cici_appDelegate.rootApp.getRootUser().setUserType(objResultsData.getString("userType"));
                                cici_appDelegate.rootApp.getRootUser().setFirstName(objResultsData.getString("firstName"));
                                cici_appDelegate.rootApp.getRootUser().setLastName(objResultsData.getString("lastName"));
                                cici_appDelegate.rootApp.getRootUser().setEmail(objResultsData.getString("email"));
                                cici_appDelegate.rootApp.getRootUser().setMobileCountryCode(objResultsData.getString("mobileCountryCode"));
                                cici_appDelegate.rootApp.getRootUser().setMobile(objResultsData.getString("mobile"));
                                cici_appDelegate.rootApp.getRootUser().setAccountCredit(objResultsData.getString("accountCredit"));
                                cici_appDelegate.rootApp.getRootUser().setAccountMinutesUsed(objResultsData.getString("accountMinutesUsed"));
                                cici_appDelegate.rootApp.getRootUser().setAccountMinutesAvail(objResultsData.getString("accountMinutesAvail"));
                            } else {
                                String message = objResultsData.getString("message");
                                BT_debugger.showIt(fragmentName + " onPostExecute ERROR: " + message);
                            }
                        }

                    }
                } catch (Exception ex) {
                    BT_debugger.showIt(fragmentName + " onPostExecute EXCEPTION: " + ex.toString());
                }
            }

            // Dismiss Spinner / Progress Dialog
            BT_activity_main thisActivity = (BT_activity_main) getActivity();
            BT_activity_main.hideProgress();
            if (thisActivity == null) return; // the screen was left while the request ran
            if (loggedInUserGuid.length() > 1) {
                BT_activity_main.mNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                BT_activity_main.mToggle.setDrawerIndicatorEnabled(true);

                String percAvailableInfo = "0%";
                String imgName = "perc_5.png";
                // Starting state: any available minutes gives "100%" and the full image, and zero
                // gives "0%" with the 5% image. The minute fields must hold decimal integer
                // strings, because these parseInt calls sit outside any try.
                if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0) {
                    percAvailableInfo = "100%";
                    imgName = "perc_100.png";
                }
                if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0 && Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) > 0) {
                    // The multiply and divide are integer math, and only the result becomes a
                    // float. For example, 30 used of 120 available gives 3000/120 = 25.
                    float percUsed = (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) * 100) / Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail());
                    // The percentage is floored into 5-point buckets, with 5% as the lowest label.
                    // Continuing the example, 25 passes "> 24", giving "25%" and perc_25.png,
                    // while 47 would give "45%".
                    if (percUsed > 99)  { percAvailableInfo = "100%"; imgName = "perc_100.png"; }
                    else if (percUsed > 94)  { percAvailableInfo = "95%"; imgName = "perc_95.png"; }
                    else if (percUsed > 89)  { percAvailableInfo = "90%"; imgName = "perc_90.png"; }
                    else if (percUsed > 84)  { percAvailableInfo = "85%"; imgName = "perc_85.png"; }
                    else if (percUsed > 79)  { percAvailableInfo = "80%"; imgName = "perc_80.png"; }
                    else if (percUsed > 74)  { percAvailableInfo = "75%"; imgName = "perc_75.png"; }
                    else if (percUsed > 69)  { percAvailableInfo = "70%"; imgName = "perc_70.png"; }
                    else if (percUsed > 64)  { percAvailableInfo = "65%"; imgName = "perc_65.png"; }
                    else if (percUsed > 59)  { percAvailableInfo = "60%"; imgName = "perc_60.png"; }
                    else if (percUsed > 54)  { percAvailableInfo = "55%"; imgName = "perc_55.png"; }
                    else if (percUsed > 49)  { percAvailableInfo = "50%"; imgName = "perc_50.png"; }
                    else if (percUsed > 44)  { percAvailableInfo = "45%"; imgName = "perc_45.png"; }
                    else if (percUsed > 39)  { percAvailableInfo = "40%"; imgName = "perc_40.png"; }
                    else if (percUsed > 34)  { percAvailableInfo = "35%"; imgName = "perc_35.png"; }
                    else if (percUsed > 29)  { percAvailableInfo = "30%"; imgName = "perc_30.png"; }
                    else if (percUsed > 24)  { percAvailableInfo = "25%"; imgName = "perc_25.png"; }
                    else if (percUsed > 19)  { percAvailableInfo = "20%"; imgName = "perc_20.png"; }
                    else if (percUsed > 14)  { percAvailableInfo = "15%"; imgName = "perc_15.png"; }
                    else if (percUsed > 9)   { percAvailableInfo = "10%"; imgName = "perc_10.png"; }
                    else { percAvailableInfo = "5%";  imgName = "perc_5.png"; }
                }

                // With an avatar file name, the image is streamed from the API and cropped to a
                // circle by Picasso. Otherwise the default account icon is shown.
                if (cici_appDelegate.rootApp.getRootUser().getAvatarFileName().length()>1) {
                    String useURL = cici_appDelegate.appApiURL;
                    useURL += "/?command=streamUserImage";
                    useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
                    useURL += "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
                    useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
                    // A fresh GUID per request keeps each image URL distinct.
                    useURL += "&requestId=" + BT_strings.fnCreateGuid();
                    useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
                    useURL += "&deviceState=na";
                    BT_debugger.showIt("IMAGE URL: " + useURL);

                    if (((BT_activity_main)getActivity()).imgAvatar != null) {
                        Picasso.with(cici_appDelegate.getContext()).load(useURL).transform(new BT_cropCircleTransformation()).into(((BT_activity_main)getActivity()).imgAvatar);
                    }

                } else {
                    ((BT_activity_main)getActivity()).imgAvatar.setImageDrawable(getResources().getDrawable(R.drawable.icon_account));
                }

                ((BT_activity_main) getActivity()).imgDonut.setImageDrawable(BT_fileManager.getDrawableByName(imgName));
                ((BT_activity_main) getActivity()).txtUserName.setText(cici_appDelegate.rootApp.getRootUser().getFirstName() + " " + cici_appDelegate.rootApp.getRootUser().getLastName());
                ((BT_activity_main) getActivity()).txtPercent.setText(percAvailableInfo);
                ((BT_activity_main) getActivity()).txtUsed.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed() + " Minutes Used");
                ((BT_activity_main) getActivity()).txtRemaining.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail() + " Minutes Remaining");
                // Pops the sign-in screen off the back stack before the dashboard loads.
                getActivity().getSupportFragmentManager().popBackStackImmediate();

                // Load Default Fragment / Screen
                BT_activity_main.loadFragmentWithTitle(BT_activity_main.fnGetFragmentWithType("cici_welcome"), "Dashboard");


            } else {
                // Reached on a failed status, an empty or unparsable reply, or a network error.
                // All of these leave loggedInUserGuid empty.
                String message = getString(R.string.signIn) + " " + getString(R.string.invalid);
                Snackbar.make(thisScreensView, message, Snackbar.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in thisScreensView because the Snackbar calls later anchor to
        // it.
        thisScreensView = inflater.inflate(R.layout.cici_sign_in, container, false);

        txtEmail = (EditText) thisScreensView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) thisScreensView.findViewById(R.id.txtPassword);
        btnSubmit = (Button) thisScreensView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnSubmit();
            }
        });
        // Masks the typed characters in the password field.
        txtPassword.setTransformationMethod(new PasswordTransformationMethod());

        txtForgot = (TextView) thisScreensView.findViewById(R.id.txtForgot);
        txtForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnForgot();
            }
        });

        txtCreate = (TextView) thisScreensView.findViewById(R.id.txtCreate);
        txtCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnCreate();
            }
        });

        // -------------------------------------------
        // Determine Screen Density Layout Info
        // -------------------------------------------
        RelativeLayout contentView = (RelativeLayout) thisScreensView.findViewById(R.id.contentView);
        // The tag on contentView names the layout variant chosen for the screen density. Each
        // variant of this layout must set that tag, or toString fails.
        String layoutFolderTag = contentView.getTag().toString();
        BT_debugger.showIt("######### SCREEN DENSITY: " + layoutFolderTag);

        txtVersion = (TextView) thisScreensView.findViewById(R.id.txtVersion);
        // The version line shows the app build version and that layout tag.
        txtVersion.setText("\u00A92018 CiCi " + cici_appDelegate.appBuildVersion + " (" + layoutFolderTag + ")");

        return thisScreensView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        // Lets this fragment take part in toolbar menu callbacks. It is called again in onResume.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");
        setHasOptionsMenu(true);

        String title = getString(R.string.signIn) + " " + getString(R.string.required);
        BT_activity_main.toolbar.setTitle(title);
        // This literal replaces the resource-built title set on the line above, so it is the title
        // that shows.
        BT_activity_main.toolbar.setTitle("Sign-In Required");


        // The icon is created with the toolbar's context and opens the info screen when tapped.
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

        // Pins the icon to the right end of the toolbar, centred vertically, with a 20-pixel right
        // margin.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.setMargins(0, 0, 20, 0);
        BT_activity_main.toolbar.addView(imgIcon, layoutParams);

    }


    public void fnForgot() {
        BT_debugger.showIt(fragmentName + ":fnForgot");
        // Loads the password-reset fragment through the main activity's static loader.
        BT_activity_main.loadFragmentWithTitle(BT_activity_main.fnGetFragmentWithType("cici_forgot"), "Forgot Reset Password");


    }

    public void fnCreate() {
        BT_debugger.showIt(fragmentName + ":fnCreate");
        BT_debugger.showIt(fragmentName + ":fnForgot");
        // Loads the registration fragment.
        BT_activity_main.loadFragmentWithTitle(BT_activity_main.fnGetFragmentWithType("cici_register"), "Create Account");


    }


    /**
     * Validation messages pile up, one line for each empty field, so one Snackbar can show both
     * problems.
     */
    public void fnSubmit() {
        BT_debugger.showIt(fragmentName + ":fnSubmit");
        // ---------------------------------------------
        // Validate User Entries
        // ---------------------------------------------
        boolean validationCheckPassed = true;
        String validationMessage = "";
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();
        if (email.length() < 1) {
            validationCheckPassed = false;
            // An empty email is reported using the sign-in string resource.
            validationMessage += getString(R.string.signIn) + " " + getString(R.string.required) + "\n";
        }
        if (password.length() < 1) {
            validationCheckPassed = false;
            validationMessage += getString(R.string.password) + " " + getString(R.string.required) + "\n";
        }

        if (validationCheckPassed) {

            // Paired with hideProgress in APITask.onPostExecute, which runs once the request
            // finishes.
            BT_activity_main.showProgress();

            // Hide Keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard using the password field's window token.
            imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);


            // Login API call
            useURL = cici_appDelegate.appApiURL;
            useURL += "/?command=userLogIn";
            useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
            useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
            useURL += "&requestId=" + BT_strings.fnCreateGuid();
            useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
            useURL += "&deviceState=na";
            // Uri.encode escapes characters such as '&' and '=', so an email or password holding
            // them cannot split or add query fields.
            useURL += "&email=" + Uri.encode(txtEmail.getText().toString());
            useURL += "&password=" + Uri.encode(txtPassword.getText().toString());
            useURL += "&deviceState=n/a";

            // Each submit uses a new task, because an AsyncTask instance can execute only once.
            APITask postToServerTask = new APITask();
            // The "" argument is ignored, since doInBackground reads the useURL field.
            postToServerTask.execute("");




        } else {
            // The combined validation lines are shown together, and no request is made.
            Snackbar.make(thisScreensView, validationMessage, Snackbar.LENGTH_SHORT).show();
        }

    }


    // --------------------------------------------------------------------
    // MENU TOOLBAR
    // --------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only logs the call, then defers to the base class.
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    // --------------------------------------------------------------------
    // MENU TOOLBAR
    // --------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the item id and leaves handling to the base class.
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }



}
