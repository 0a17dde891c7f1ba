/*
 * Account screen that shows the signed-in user's profile for editing and sends changes to the
 * app's API. When the view is created, the fields are filled from the root user and a country
 * spinner is built from a bundled JSON asset; picking a country writes its dial code into the code
 * field. On submit, the fields are checked, then fnSubmit writes the request into the static
 * apiCommand and useURL fields, which APITask reads on a background thread. The task posts the
 * query string, and onPostExecute parses the reply, updates the root user, caches the reply and
 * shows an alert.
 */
package com.oblatix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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

public class cici_account extends BT_frag_base implements AdapterView.OnItemSelectedListener {
    private String fragmentName = "cici_account";

    public TextView txtFirstName;
    public TextView txtLastName;
    public TextView txtEmail;
    public TextView txtMobileCountryCode;
    public TextView txtMobileNumber;
    public TextView txtPassword;
    public TextView txtConfirmPassword;
    public Button btnSubmit;
    public Spinner spinnerCountries;
    /**
     * countryCodes, countryNames and countryImages are filled in the same loop, so index i in each
     * refers to the same country and the same spinner position.
     */
    private ArrayList<String> countryCodes = null;
    private ArrayList<String> countryNames = null;
    private ArrayList<Integer> countryImages = null;
    /**
     * These static fields are shared by every instance: fnSubmit writes apiCommand and useURL
     * before starting APITask, and the task reads them and stores its reply in apiResults.
     */
    public static String apiCommand = "";
    public static String useURL = "";
    public static String apiResults = "";
    public View thisScreensView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        thisScreensView = inflater.inflate(R.layout.cici_account, container, false);
        // Each field is found as an EditText but stored as a TextView, so other code sees only the
        // TextView API.
        txtFirstName = (EditText) thisScreensView.findViewById(R.id.txtFirstName);
        txtLastName = (EditText) thisScreensView.findViewById(R.id.txtLastName);
        txtEmail = (EditText) thisScreensView.findViewById(R.id.txtEmail);
        txtMobileCountryCode = (EditText) thisScreensView.findViewById(R.id.txtMobileCountryCode);
        txtMobileNumber = (EditText) thisScreensView.findViewById(R.id.txtMobileNumber);
        txtPassword = (EditText) thisScreensView.findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) thisScreensView.findViewById(R.id.txtConfirmPassword);
        // Masks both password fields as they are typed.
        txtPassword.setTransformationMethod(new PasswordTransformationMethod());
        txtConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        btnSubmit = (Button)thisScreensView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fnSubmit();
            }
        });

        // Kept in a local so the country loop below can match it against each dial code.
        String tmpPreloadCountryCode = cici_appDelegate.rootApp.getRootUser().getMobileCountryCode();
        txtFirstName.setText(cici_appDelegate.rootApp.getRootUser().getFirstName());
        txtLastName.setText(cici_appDelegate.rootApp.getRootUser().getLastName());
        txtEmail.setText(cici_appDelegate.rootApp.getRootUser().getEmail());
        txtMobileCountryCode.setText(tmpPreloadCountryCode);
        txtMobileNumber.setText(cici_appDelegate.rootApp.getRootUser().getMobile());

        countryCodes = new ArrayList<String>();
        countryNames = new ArrayList<String>();
        countryImages = new ArrayList<Integer>();

        // Stays 0, the first country, when no dial code matches the user's saved code.
        int selectedIndex = 0;
        // The asset is read as an object whose "countries" array holds items with "name",
        // "dial_code" and "code"; if the array is missing, the lists stay empty.
        String langData = BT_fileManager.readTextFileFromAssets("", "country_data.json");
        try {
            JSONObject obj = new JSONObject(langData);
            if (obj.has("countries")) {
                JSONArray countries = obj.getJSONArray("countries");
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject lang = countries.getJSONObject(i);
                    String countryName = lang.getString("name");
                    String dialCode = lang.getString("dial_code");
                    // The lower-cased country code is used as the drawable name, so "GB" looks for
                    // a drawable named "gb".
                    String imgName = lang.getString("code").toLowerCase();
                    if(imgName.equals("do")) imgName = "dob"; // the image for code "do" is named "dob"
                    // Plus signs are stripped from both sides, so a saved "+44" matches either
                    // "44" or "+44"; when several countries share a code, such as "+1", the last
                    // match in the file wins.
                    if(tmpPreloadCountryCode.replace("+", "").equals(dialCode.replace("+", ""))) {
                        selectedIndex = i;
                    }
                    countryNames.add(countryName);
                    countryCodes.add(dialCode);
                    // getIdentifier returns 0 when no drawable has that name, which the check
                    // below handles.
                    int nativeResourceId = getContext().getResources().getIdentifier(imgName, "drawable", getContext().getPackageName());
                    if (nativeResourceId<=0){
                        BT_debugger.showIt("########### NATIVE IMAGE DOES NOT EXIST: "+imgName);
                        countryImages.add(R.drawable.bt_blank); // use a blank image when not found
                    } else {
                        countryImages.add(nativeResourceId);
                    }
                }
            }
        } catch (Exception e) { BT_debugger.showIt("EXCEPTION reading countries: " + e.toString()); }

        spinnerCountries = (Spinner) thisScreensView.findViewById(R.id.spinnerCountries);
        // The adapter holds references to the name and image lists built above, so both lists must
        // stay the same length and order as countryCodes.
        CountriesAdapter adapter = new CountriesAdapter(cici_appDelegate.getContext(), R.layout.country_item, countryNames, countryImages);
        spinnerCountries.setAdapter(adapter);
        // Shows the country that matched the saved code, or the first one.
        spinnerCountries.setSelection(selectedIndex);
        spinnerCountries.setOnItemSelectedListener(this);

        return thisScreensView;
    }

    /**
     * Renders each spinner entry as a row with a country name and its flag image, taken from two
     * parallel lists.
     */
    public class CountriesAdapter extends ArrayAdapter<String> {
        private Context ctx;
        private ArrayList<String> contentArray;
        private ArrayList<Integer> imageArray;
        public CountriesAdapter(Context context, int resource, ArrayList<String> objects, ArrayList<Integer> imageArray) {
            // The country row layout and its txtCountry view are passed to ArrayAdapter, so its
            // own text handling uses the same row.
            super(context, R.layout.country_item, R.id.txtCountry, objects);
            ctx = context;
            contentArray = objects;
            this.imageArray = imageArray;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        /**
         * This constructor leaves ctx, contentArray and imageArray unset, so only the
         * four-argument constructor gives getCustomView its data.
         */
        public CountriesAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }
        /**
         * Used for both the closed spinner and its drop-down: it inflates a fresh row and fills in
         * the name and image at the same position.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.country_item, parent, false);
            TextView textView = (TextView) row.findViewById(R.id.txtCountry);
            textView.setText(contentArray.get(position));
            ImageView imageView=  (ImageView)row.findViewById(R.id.imgCountry);
            // The id is either a matching flag drawable or bt_blank, as chosen when the list was
            // built.
            Drawable d = getResources().getDrawable(this.imageArray.get(position));
            imageView.setImageDrawable(d);
            return row;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        BT_debugger.showIt(fragmentName + ":onItemSelected: "+position);
        // Replaces the code field with the chosen country's dial code exactly as stored in the
        // asset, so any "+" is kept.
        txtMobileCountryCode.setText(countryCodes.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        BT_debugger.showIt(fragmentName + ":onNothingSelected");
        // Logged under its own tag with Log.i as well as through the app's debugger.
        Log.i("GTOUTOUT", "Nothing Selected");
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        // The options menu is requested again in onResume, so it is in place each time the screen
        // returns.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName +":onResume");
        setHasOptionsMenu(true);
        String title = "Account";
        // Sets the shared main-activity toolbar to this screen's title.
        BT_activity_main.toolbar.setTitle(title);
    }

    /**
     * Checks the fields and then starts the update request, or shows an alert listing what is
     * missing.
     */
    public void fnSubmit() {
        BT_debugger.showIt(fragmentName + ":fnSubmit");
        Boolean pass = true;
        String message = "";
        String firstName = txtFirstName.getText().toString();
        String lastName = txtLastName.getText().toString();
        String email = txtEmail.getText().toString();
        String mobileCountryCode = txtMobileCountryCode.getText().toString();
        String mobile = txtMobileNumber.getText().toString();
        String password = txtPassword.getText().toString();
        String passwordConfirm = txtConfirmPassword.getText().toString();
        // Only first name, last name, country code and mobile must be non-empty; email and both
        // password fields may be blank. For example, blank first name and mobile give "First Name
        // required\nMobile Phone required\n".
        if(firstName.length()<1) {pass = false; message += "First Name required\n";}
        if(lastName.length()<1) {pass = false; message += "Last Name required\n";}
        if(mobileCountryCode.length()<1) {pass = false; message += "Mobile Country Code required\n";}
        if(mobile.length() <1) {pass = false; message += "Mobile Phone required\n";}
        if(pass) {
            // The progress indicator stays up until onPostExecute hides it.
            BT_activity_main.showProgress();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden using the password field's window token, which belongs to the
            // same window as the other fields.
            imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
            apiCommand = "userUpdate";
            useURL = cici_appDelegate.appApiURL;
            try {
                // Each value is URL-encoded as UTF-8; if a step throws, the error is logged and
                // the request is still sent with the part built so far.
                useURL += "/?command=" + apiCommand;
                // uid and userGuid both carry the same user guid.
                useURL += "&uid=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootUser().getUserGuid(), "UTF-8");
                useURL += "&userGuid=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootUser().getUserGuid(), "UTF-8");
                useURL += "&appGuid=" + URLEncoder.encode(cici_appDelegate.rootApp.getAppGuid(), "UTF-8");
                // A new guid is made for each submit, so every request has its own id.
                useURL += "&requestId=" + URLEncoder.encode(BT_strings.fnCreateGuid(), "UTF-8");
                useURL += "&sessionToken=" + URLEncoder.encode(cici_appDelegate.appApiSessionToken, "UTF-8");
                useURL += "&deviceId=" + URLEncoder.encode(cici_appDelegate.rootApp.getRootDevice().getDeviceId(), "UTF-8");
                useURL += "&firstName=" + URLEncoder.encode(txtFirstName.getText().toString(), "UTF-8");
                useURL += "&lastName=" + URLEncoder.encode(txtLastName.getText().toString(), "UTF-8");
                useURL += "&email=" + URLEncoder.encode(txtEmail.getText().toString(), "UTF-8");
                useURL += "&mobileCountryCode=" + URLEncoder.encode(txtMobileCountryCode.getText().toString(), "UTF-8");
                useURL += "&mobile=" + URLEncoder.encode(txtMobileNumber.getText().toString(), "UTF-8");
                useURL += "&newPassword=" + URLEncoder.encode(txtPassword.getText().toString(), "UTF-8");
                useURL += "&confirmPassword=" + URLEncoder.encode(txtConfirmPassword.getText().toString(), "UTF-8");
            } catch (Exception e) { BT_debugger.showIt(fragmentName + ": doInBackground EXCEPTION (1): " + e.toString()); }
            APITask postToServerTask = new APITask();
            // The argument is a placeholder; doInBackground ignores it and reads the static
            // useURL.
            postToServerTask.execute(new String[]{""});
        } else {
            showAlert("Opps, we need more info", message);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BT_debugger.showIt(fragmentName +":onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName +":onOptionsItemSelected: "+item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    private class APITask extends AsyncTask<String, Void, String> {
        /**
         * Runs off the main thread and returns the reply text, or "" if anything fails.
         */
        protected String doInBackground(String... urls) {
            BT_debugger.showIt(fragmentName + ": APITask doInBackground");
            // the request carries the password and session token, so only the command is logged
            BT_debugger.showIt(fragmentName + ": APITask command: " + apiCommand);
            // Cleared first, so a failed request returns "" rather than an earlier reply.
            apiResults = "";
            try {
                // the query goes in a POST body, so the password and session token stay out of the URL
                URL website = new URL(useURL.substring(0, useURL.indexOf('?')));
                HttpURLConnection urlConnection = (HttpURLConnection) website.openConnection();
                // A read that waits longer than 15000 ms throws and falls to the catch, giving an
                // empty result.
                urlConnection.setReadTimeout(15000);
                // Turning on output makes HttpURLConnection send the request as a POST with the
                // body written next.
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(useURL.substring(useURL.indexOf('?') + 1).getBytes("UTF-8"));
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader r = new BufferedReader(isw);
                String line;
                StringBuilder stringResults  = new StringBuilder();
                // readLine removes line breaks, so the lines are joined without separators; this
                // suits a JSON reply.
                while ((line = r.readLine()) != null) {
                    stringResults.append(line);
                }
                apiResults = stringResults.toString();
                in.close();
            } catch (Exception e) {
                BT_debugger.showIt(fragmentName + ": doInBackground EXCEPTION (1): " + e.toString());
            }
            // Never null, because apiResults is set to "" before the request.
            return apiResults;
        }

        protected void onPostExecute(String result) {
            BT_debugger.showIt(fragmentName +":APITask onPostExecute RESULT length: "+result.length());
            // Taken before any UI work; it is null if the fragment is no longer attached to an
            // activity.
            BT_activity_main activity = ((BT_activity_main)getActivity());
            // hideProgress is static on the activity class, so it runs even when activity is null.
            BT_activity_main.hideProgress();
            // An empty result, from a failed request, and a one-character reply both take the
            // offline branch below.
            if(result.length() > 1) {
                // stays unless the reply is read as a saved user or as the server's own message
                String errorMessage = "Your account information could not be saved. Please try again.";
                try {
                    JSONObject objRaw = new JSONObject(result.toString());
                    // A reply without "response" leaves the default error message in place.
                    if(objRaw!=null) {
                        if(objRaw.has("response")) {
                            // Has a response
                            JSONObject objResponse = objRaw.getJSONObject("response");
                            // A missing resultsData or userGuid key throws, and the catch keeps
                            // the default message.
                            JSONObject objResultsData = objResponse.getJSONObject("resultsData");
                            // A non-empty userGuid means the update succeeded; an empty one means
                            // the server's "message" is shown instead, or the default if that key
                            // is missing.
                            if(objResultsData.getString("userGuid").length()>0) {
                                // success
                                BT_fileManager.saveTextFileToCache(result.toString(), cici_appDelegate.cachedConfigDataFileName);
                                // Update internal user
                                cici_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
                                // The returned userGuid is used as both the user's id and guid.
                                cici_appDelegate.rootApp.getRootUser().setId(objResultsData.getString("userGuid"));
                                cici_appDelegate.rootApp.getRootUser().setGuid(objResultsData.getString("userGuid"));
                                cici_appDelegate.rootApp.getRootUser().setGuid(objResultsData.getString("userGuid"));
                                cici_appDelegate.rootApp.getRootUser().setUserType(objResultsData.getString("userType"));
                                cici_appDelegate.rootApp.getRootUser().setFirstName(objResultsData.getString("firstName"));
                                cici_appDelegate.rootApp.getRootUser().setLastName(objResultsData.getString("lastName"));
                                cici_appDelegate.rootApp.getRootUser().setEmail(objResultsData.getString("email"));
                                cici_appDelegate.rootApp.getRootUser().setMobileCountryCode(objResultsData.getString("mobileCountryCode"));
                                cici_appDelegate.rootApp.getRootUser().setMobile(objResultsData.getString("mobile"));
                                // Credit and minute counts are stored as the strings the server
                                // sent.
                                cici_appDelegate.rootApp.getRootUser().setAccountCredit(objResultsData.getString("accountCredit"));
                                cici_appDelegate.rootApp.getRootUser().setAccountMinutesUsed(objResultsData.getString("accountMinutesUsed"));
                                cici_appDelegate.rootApp.getRootUser().setAccountMinutesAvail(objResultsData.getString("accountMinutesAvail"));
                                // An empty message marks success for the alert choice below.
                                errorMessage = "";
                            } else {
                                // error
                                errorMessage = objResultsData.getString("message");
                            }
                        }
                    }
                } catch (Exception e) {
                    BT_debugger.showIt(fragmentName + " onPostExecute EXCEPTION: " + e.toString());
                }
                // The root user and cache are updated before this check, so a save still takes
                // effect when no alert can be shown.
                if (activity == null) return; // the screen was left while the request ran
                // Chooses between the success alert and the error alert.
                if(errorMessage.length()<1) {
                    // no error message from the server
                    showAlert("Saved", "Your account information has been updated.");
                } else {
                    // The error text is logged before it is shown.
                    BT_debugger.showIt(fragmentName + " onPostExecute ERROR: " + errorMessage);
                    showAlert("Error Saving", errorMessage);
                }
            } else {
                // Device is OFFLINE
                BT_activity_main.hideProgress();
                if (activity == null) return; // the screen was left while the request ran
                // Shown when no usable reply came back, such as a failed connection or timeout.
                showAlert("Changes not saved", "Something went wrong while trying connecting to the network. Make sure your device is online then try again.");
                BT_debugger.showIt(fragmentName + " onPostExecute results.length DEVICE OFFLINE");
            }
        }
    }
}
