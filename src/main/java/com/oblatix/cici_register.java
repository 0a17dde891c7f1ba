/*
 * Builds an account-creation screen: onCreateView inflates the form, fills a country spinner from
 * a bundled JSON asset and wires the submit button, and picking a country writes its dial code
 * into the country-code field. fnSubmit checks the required fields, builds a query of device,
 * session and form values in the static useURL and starts APITask, which posts that query and
 * hands the raw reply to onPostExecute. When the reply carries a user guid, the shared root user
 * is filled in, the reply is cached, the navigation drawer is unlocked and the welcome screen
 * replaces this one; otherwise the server's message is shown. The static fields useURL, apiCommand
 * and apiResults carry state between fragment and task, so fnSubmit must fill them before the task
 * runs.
 */
package com.oblatix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own spinner listener; onCreateView registers it.
 */
public class cici_register extends BT_frag_base implements AdapterView.OnItemSelectedListener {

    private String fragmentName = "cici_register";

    /**
     * Static, so shared by every instance of this screen; fnSubmit builds endpoint plus query here
     * and APITask splits it at the first '?' into URL and POST body.
     */
    public static String useURL = "";
    /**
     * Holds the last reply body and is reset to empty at the start of each request, so it stays
     * empty when the request fails.
     */
    public static String apiResults = "";
    /**
     * Set to userCreate by fnSubmit; sent as the command parameter and logged by APITask in place
     * of the full request.
     */
    public static String apiCommand = "";
    public View thisScreensView = null;


    /**
     * Declared as TextView but assigned EditText instances in onCreateView; fnSubmit reads them
     * and onItemSelected writes the dial code into txtMobileCountryCode.
     */
    public TextView txtFirstName = null;
    public TextView txtLastName = null;
    public TextView txtEmail = null;
    public TextView txtMobileCountryCode = null;
    public Spinner spinnerCountries = null;
    public TextView txtMobileNumber = null;
    public TextView txtPassword = null;
    public TextView txtConfirmPassword = null;

    /**
     * Filled together by onCreateView, one entry per country, so a spinner position names the same
     * country in each list; codes hold dial codes and images hold drawable ids.
     */
    private ArrayList<String> countryCodes = null;
    private ArrayList<String> countryNames = null;
    private ArrayList<Integer> countryImages = null;

    public Button btnSubmit = null;



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        thisScreensView = inflater.inflate(R.layout.cici_register, container, false);

        txtFirstName = (EditText)thisScreensView.findViewById(R.id.txtFirstName);
        txtLastName = (EditText)thisScreensView.findViewById(R.id.txtLastName);
        txtEmail = (EditText)thisScreensView.findViewById(R.id.txtEmail);
        txtMobileCountryCode = (EditText)thisScreensView.findViewById(R.id.txtMobileCountryCode);
        txtMobileNumber = (EditText)thisScreensView.findViewById(R.id.txtMobileNumber);
        txtPassword = (EditText)thisScreensView.findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText)thisScreensView.findViewById(R.id.txtConfirmPassword);

        // Masks both password fields so typed characters show as dots.
        txtPassword.setTransformationMethod(new PasswordTransformationMethod());
        txtConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        btnSubmit= (Button)thisScreensView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnSubmit();
            }
        });


        // Populate data from JSON text file
        countryCodes = new ArrayList<>();
        countryNames = new ArrayList<>();
        countryImages = new ArrayList<>();
        String country_data = null;
        int defaultSelection = 0;

        // Reads the country list from the assets root; the loop below expects an object with a
        // countries array whose items each have name, dial_code and code strings.
        country_data = BT_fileManager.readTextFileFromAssets("", "country_data.json");

        try
        {
            JSONObject obj = new JSONObject(country_data);
            if (obj.has("countries"))
            {
                JSONArray countries = obj.getJSONArray("countries");
                for(int i=0; i<countries.length(); i++)
                {
                    JSONObject country = countries.getJSONObject(i);
                    String countryName = country.getString("name");
                    String countryDailCode = country.getString("dial_code");
                    String countryNativeImageName = country.getString("code").toLowerCase();
                    // Lowercased because resource names are lowercase; a drawable cannot be named
                    // do, since resource names become Java fields and do is a keyword, so that
                    // country's flag is looked up as dob.
                    if (countryNativeImageName.equals("do")) { countryNativeImageName = "dob"; }

                    // Matched case-insensitively, so United States or UNITED STATES both set the
                    // default; with no match the spinner starts at position 0, and with several
                    // the last one wins.
                    if (countryName.toUpperCase().equals("UNITED STATES"))
                    {
                        defaultSelection = i;
                    }

                    // Name and dial code are added only after all three strings were read, so a
                    // country missing a key throws before adding anything; the catch below then
                    // ends the loop, keeping earlier countries.
                    countryNames.add(countryName);
                    countryCodes.add(countryDailCode);

                    // getIdentifier returns 0 when no drawable with that name exists
                    int nativeImageID = getContext().getResources().getIdentifier(countryNativeImageName, "drawable", getContext().getPackageName());
                    // A missing flag falls back to a blank drawable so the image list keeps one
                    // entry per country.
                    if (nativeImageID <= 0)
                    {
                        BT_debugger.showIt("########### NATIVE IMAGE DOES NOT EXIST: " + countryNativeImageName);
                        countryImages.add(R.drawable.bt_blank);
                    }
                    else
                    {
                        countryImages.add(nativeImageID);
                    }

                }
            }
        }
        catch (Exception ex)
        {
            // Parse errors are only logged; the spinner is still built from whatever countries
            // were added before the failure, possibly none.
            BT_debugger.showIt("EXCEPTION reading countries: " + ex.toString());
        }

        spinnerCountries = (Spinner)thisScreensView.findViewById(R.id.spinnerCountries);
        // Adapter positions line up with countryCodes because names, codes and images all come
        // from the same loop.
        CountriesAdapter adapter = new CountriesAdapter(cici_appDelegate.getContext(), R.layout.country_item, countryNames, countryImages);
        spinnerCountries.setAdapter(adapter);
        spinnerCountries.setSelection(defaultSelection);

        spinnerCountries.setOnItemSelectedListener(this);


        return thisScreensView;
    }


    // OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        BT_debugger.showIt(fragmentName + ":onItemSelected: " + pos);
        // Copies the picked country's dial code into the code field, e.g. choosing position 3
        // writes countryCodes.get(3); the user can still edit it before submitting.
        txtMobileCountryCode.setText(countryCodes.get(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback

        BT_debugger.showIt(fragmentName + ":onNothingSelected");
        Log.i("GTOUTOUT", "Nothing Selected");
    }






    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        // Asks the host to call this fragment's options-menu callbacks; onResume repeats the
        // request.
        setHasOptionsMenu(true);
    }




    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");
        setHasOptionsMenu(true);


        // Toolbar Image
        String tbTitle = "Create Account";
        // Each resume sets the title and adds a new info icon to the main activity's shared
        // toolbar.
        BT_activity_main.toolbar.setTitle(tbTitle);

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
        // Pins the icon to the right end of the toolbar, centred vertically, with a 20 pixel right
        // margin.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.setMargins( 0,0,20,0 );
        BT_activity_main.toolbar.addView(imgIcon, layoutParams);
    }


    @Override
    public  void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only logs and defers to the base class; this screen inflates no menu items of its own.
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected: " + item.getItemId());


        return super.onOptionsItemSelected(item);
    }



    /**
     * Functional Methods
     */



    public void fnSubmit()
    {
        BT_debugger.showIt(fragmentName + ":fnSubmit");


        boolean pass = true;
        String message = "";

        String firstName = txtFirstName.getText().toString();
        String lastName = txtLastName.getText().toString();
        String email = txtEmail.getText().toString();
        String mobileCountryCode = txtMobileCountryCode.getText().toString();
        String mobile = txtMobileNumber.getText().toString();
        String password = txtPassword.getText().toString();
        String confirmPassword = txtConfirmPassword.getText().toString();


        // Each empty required field clears pass and appends one line, e.g. blank first and last
        // names give the message First Name required, newline, Last Name required, newline, and no
        // request is made.
        if (firstName.length() < 1) { pass = false; message += "First Name required" +"\n"; }
        if (lastName.length() < 1) { pass = false; message += "Last Name required" +"\n"; }
        if (mobileCountryCode.length() < 1) { pass = false; message += "Mobile Country Code required" +"\n"; }
        if (mobile.length() < 1) { pass = false; message += "Mobile Phone required" +"\n"; }
        if (password.length() < 1) { pass = false; message += "Password required" +"\n"; }
        if (confirmPassword.length() < 1) { pass = false; message += "Confirm Password required" +"\n"; }



        if (pass)
        {


            // Progress is shown and the keyboard hidden only when validation passes; onPostExecute
            // hides the progress again.
            BT_activity_main.showProgress();

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any view in the window supplies the token, so using the password field hides the
            // keyboard whichever field has focus.
            imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);


            // Call API
            apiCommand = "userCreate";
            // Starts from the configured API base; if that base already contained a '?', the task
            // would split the request there instead of before command.
            useURL = cici_appDelegate.appApiURL;

            try
            {
                useURL += "?command=" + apiCommand;
                // Both user identifiers are sent as -1 for this call.
                useURL += "&uid=" + "-1";
                useURL += "&userGuid=" + "-1";
                useURL += "&appGuid=" + URLEncoder.encode(cici_appDelegate.rootApp.getAppGuid(), "UTF-8");
                // A fresh GUID on each submit gives every request its own id.
                useURL += "&requestId=" + URLEncoder.encode(BT_strings.fnCreateGuid(), "UTF-8");
                useURL += "&sessionToken=" + URLEncoder.encode(cici_appDelegate.appApiSessionToken, "UTF-8");
                useURL += "&deviceId=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootDevice().getDeviceId(), "UTF-8");


                // Form values are re-read from the views and URL-encoded as UTF-8, so a space
                // becomes + and & becomes %26, keeping each value inside its own parameter.
                useURL += "&firstName=" + URLEncoder.encode(txtFirstName.getText().toString(), "UTF-8");
                useURL += "&lastName=" + URLEncoder.encode(txtLastName.getText().toString(), "UTF-8");
                useURL += "&email=" + URLEncoder.encode(txtEmail.getText().toString(), "UTF-8");;
                useURL += "&mobileCountryCode=" + URLEncoder.encode(txtMobileCountryCode.getText().toString(), "UTF-8");;
                useURL += "&mobile=" + URLEncoder.encode(txtMobileNumber.getText().toString(), "UTF-8");;
                useURL += "&password=" + URLEncoder.encode(txtPassword.getText().toString(), "UTF-8");;
                useURL += "&confirmPassword=" + URLEncoder.encode(txtConfirmPassword.getText().toString(), "UTF-8");;


            } catch (Exception ex)
            {
                // If encoding throws, useURL keeps only the parameters appended so far and the
                // task below still runs with it.
                BT_debugger.showIt("cici_signIn: doInBackground EXCEPTION (1): " + ex.toString());
            }


            // Set before the task starts and cleared in onPostExecute.
            BT_activity_main.dataIsLoading = true;

            APITask postToServerTask = new APITask();
            // The empty argument is ignored; the task reads its request from the static useURL.
            postToServerTask.execute("");



        }
        else
        {
            showAlert("Opps, we need more info", message);
        }

    }



    /**
     * Runs the request off the main thread; doInBackground returns the reply text, or empty on
     * failure, and onPostExecute applies it on the main thread.
     */
    private class APITask  extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params) {


            BT_debugger.showIt(fragmentName + ": APITask doInBackground");

            HttpURLConnection urlConnection = null;

            // The request carries the password, so only the command is logged
            BT_debugger.showIt(fragmentName + ": APITask command: " + apiCommand);
            apiResults = "";

            try
            {
                // The query goes in a POST body, so the password stays out of the URL and the logs.
                URL url = new URL(useURL.substring(0, useURL.indexOf('?')));
                // For base?command=userCreate&uid=-1 and so on, the URL opened is base and the
                // body written below is command=userCreate&uid=-1 and so on.
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read timeout of 15000 ms, 15 seconds; no connect timeout is set, so the platform
                // default applies.
                urlConnection.setReadTimeout(15000);
                // setDoOutput makes HttpURLConnection send the body with POST; the write below
                // sends the request before the response is read.
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(useURL.substring(useURL.indexOf('?') + 1).getBytes("UTF-8"));
            }
            catch (Exception ex)
            {
                BT_debugger.showIt("cici_signIn: doInBackground EXCEPTION (1): " + ex.toString());
            }


            try
            {
                // If the first block failed before opening, urlConnection is null and this throws;
                // the second catch logs it and apiResults stays empty.
                InputStream in = urlConnection.getInputStream( );

                InputStreamReader isw = new InputStreamReader(in);

                BufferedReader _bufferedReader = new BufferedReader(isw);
                String line;
                StringBuilder stringResults = new StringBuilder();
                // Lines are joined without separators, so line breaks in the reply are dropped,
                // which JSON parsing does not need.
                while ((line = _bufferedReader.readLine()) != null) {
                    stringResults.append(line);
                }
                apiResults = stringResults.toString();
                in.close();


            }
            catch (Exception ex)
            {
                BT_debugger.showIt("cici_signIn: doInBackground EXCEPTION (2): " + ex.toString());
            }
            finally
            {
                if (urlConnection != null) {
                    // Runs after success or failure, releasing the connection either way.
                    urlConnection.disconnect();
                }
            }






            return apiResults;
        }



        @Override
        protected void onPostExecute(String results)
        {

            BT_debugger.showIt(fragmentName + ":APITask onPostExecute RESULT: " + results);


            BT_activity_main mainActivity = (BT_activity_main)getActivity();
            // Progress and the loading flag are cleared before the reply is examined, whatever it
            // holds.
            BT_activity_main.hideProgress();
            BT_activity_main.dataIsLoading = false;

            // A reply of zero or one character counts as no reply; only a log is written and no
            // alert is shown.
            if (results.length() > 1)
            {
                String errorMessage = "";
                try
                {

                    JSONObject objRaw = new JSONObject(results.toString());

                    if (objRaw != null)
                    {

                        if (objRaw.has("response"))
                        {

                            JSONObject objResponse = objRaw.getJSONObject("response");
                            JSONObject objResultsData = objResponse.getJSONObject("resultsData");

                            // A non-empty userGuid in response.resultsData marks success; any key
                            // missing on the way throws, is logged, and leaves errorMessage empty.
                            if (objResultsData.getString("userGuid").length() > 0)
                            {

                                // The whole raw reply is cached under the app's config data file
                                // name before the user fields are filled.
                                BT_fileManager.saveTextFileToCache(results.toString(), cici_appDelegate.cachedConfigDataFileName);

                                // Fills the shared root user from resultsData, using the guid as
                                // both id and guid; each field is read as a required string, so a
                                // missing one throws partway, after the logged-in flag is already
                                // set.
                                cici_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
                                cici_appDelegate.rootApp.getRootUser().setId(objResultsData.getString("userGuid"));;
                                cici_appDelegate.rootApp.getRootUser().setGuid(objResultsData.getString("userGuid"));;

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

                            }
                            else
                            {
                                errorMessage = objResultsData.getString("message");
                            }


                        }
                    }
                }
                catch (Exception ex)
                {
                    BT_debugger.showIt(fragmentName + " onPostExecute EXCEPTION: " + ex.toString());
                }


                if (mainActivity == null) return; // the screen was left while the request ran

                // The outcome is read from the shared root user's logged-in flag set above rather
                // than from a local result.
                if (cici_appDelegate.rootApp.getRootUser().getIsLoggedIn())
                {
                    showAlert("Registration Successful", "CiCi welcomes you. Use the top-left navigation icon to load features.");

                    // Unlock the navigation drawer
                    BT_activity_main.mNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    // Enables the drawer toggle icon so the navigation the alert mentions is
                    // reachable.
                    BT_activity_main.mToggle.setDrawerIndicatorEnabled(true);

                    // Exit Screen
                    getActivity().getSupportFragmentManager().popBackStackImmediate();

                    // Load Welcome
                    BT_activity_main.loadFragmentWithTitle(BT_activity_main.fnGetFragmentWithType("cici_welcome"), "Dashboard");

                }
                else
                {
                    BT_debugger.showIt(fragmentName + " onPostExecute ERROR: " + errorMessage );
                    // errorMessage is empty when parsing failed, so this alert can show a title
                    // with no text.
                    showAlert("Registration Failed", errorMessage);

                }






            }
            else
            {
                // Repeats the hideProgress call already made above.
                BT_activity_main.hideProgress();

                BT_debugger.showIt(fragmentName + " onPostExecute results.length DEVICE OFFLINE");
            }



        }



    }




    /**
     * Spinner adapter that draws each row, closed or dropped down, as a flag image beside the
     * country name.
     */
    public class CountriesAdapter extends ArrayAdapter<String> {
        private Context ctx;
        private ArrayList<String> contentArray;
        private ArrayList<Integer> imageArray;

        public CountriesAdapter(Context context, int resource, ArrayList<String> objects, ArrayList<Integer> imageArray) {
            // The resource argument is not used; rows come from country_item with the name in
            // txtCountry.
            super(context, R.layout.country_item, R.id.txtCountry, objects);
            ctx = context;
            contentArray = objects;
            this.imageArray = imageArray;
        }



        /**
         * Leaves ctx and both lists unset; onCreateView uses the four-argument form.
         */
        public CountriesAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView, then sets name and
            // flag from the same position in both lists.
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.country_item, parent, false);

            TextView textView = (TextView) row.findViewById(R.id.txtCountry);
            textView.setText(contentArray.get(position));

            ImageView imageView = (ImageView) row.findViewById(R.id.imgCountry);

            // getResources resolves to the enclosing fragment, since this is an inner class and
            // ArrayAdapter has no such method.
            Drawable d = getResources().getDrawable(imageArray.get(position));
            imageView.setImageDrawable(d);


            return row;
        }
    }



}
