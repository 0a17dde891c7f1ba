/*
 * Keeps a list of up to six emergency contacts picked from the phone's contacts and stores it as
 * JSON in a cache file. Each time the screen resumes with a non-empty list and no alert marked as
 * sent, it counts down five seconds and then asks a server to message every saved number. The
 * fragment's contacts list and the adapter's own list are kept in step by index, and every add,
 * remove and reload touches both. onStart and onResume reload from the cache. The countdown
 * runnable calls alertContacts, which runs APITask off the UI thread, and its onPostExecute
 * restores the list view and reports the outcome.
 */
package com.oblatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cici_emergency extends BT_frag_base {

    private String fragmentName = "cici_emergency";

    // Screen Variables
    public View thisScreensView;
    public Button btnAddContact;
    public LinearLayout layoutList;
    public LinearLayout layoutCounter;
    public TextView txtCounter;
    public Button btnCancelAlert;
    public CountDownTimer alertTimer;
    /**
     * Seconds left on the countdown. The runnable shows the value and then decrements it, and both
     * cancel and onPause put it back to 5.
     */
    int alertSecs = 5;
    Handler timerHandler = new Handler();
    /**
     * Runs once a second on the main thread. Starting at 5 it shows 5, 4, 3, 2, 1, then on the
     * sixth run shows 0, drops to -1 and at once replaces the text with "..." and sends. The alert
     * therefore goes out about five seconds after startAlertTimer, and alertSecs stays at -1
     * afterwards.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            txtCounter.setText(alertSecs + "");
            alertSecs -= 1;
            if (alertSecs >= 0) {
                // Reposting itself keeps the ticks coming; only removeCallbacks, in cancel and
                // onPause, stops the chain before it sends.
                timerHandler.postDelayed(this, 1000);
            } else {
                txtCounter.setText("...");
                // Cancel is hidden once sending starts, because removing the callbacks can no
                // longer stop the request that follows.
                btnCancelAlert.setVisibility(View.GONE);
                // The progress indicator shown here is hidden again in onPostExecute.
                BT_activity_main.showProgress();
                alertContacts();
            }
        }
    };

    // Static Variables
    private static final int PICK_NUMBER = 1;
    /**
     * Command name that APITask puts in the URL; being static, it is shared by every instance of
     * this screen.
     */
    public static String apiCommand = "";
    /**
     * Body of the last server reply, or empty after a failed request. doInBackground returns it to
     * onPostExecute.
     */
    public static String apiResults = "";

    // Custom List Adapter/View - BEGIN
    private ItemAdapter itemAdapter;
    // Custom List Adapter/View - END

    // File/JSON Storage
    public String saveAsFileName = "emergency.txt";

    // Emergency contact items are stored in this ArrayList
    ArrayList<BT_item> contacts = new ArrayList<BT_item>();
    /**
     * Position of the row tapped for removal, -1 for none. The item click handler sets it and the
     * dialog's yes button reads it later.
     */
    public int selectedIndex = -1;
    ListView listView = null;

    /**
     * Never read.
     */
    boolean isFirstLoad = true;
    /**
     * When true, onResume does not start the countdown. It is set on return from the contact
     * picker and when the server sends a reply longer than one character, and cleared when that
     * reply does not report success.
     */
    boolean didSendAlert = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        thisScreensView = inflater.inflate(R.layout.cici_emergency, container, false);

        // Custom List Adapter/View - BEGIN
        listView = (ListView) thisScreensView.findViewById(R.id.listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        // Created here; onStart and onResume build it again only if it is null, because
        // loadContacts uses it without a check.
        itemAdapter = new ItemAdapter(getActivity());
        listView.setAdapter(itemAdapter);
        // Custom List Adapter/View - END

        // ADD CONTACT BUTTON
        btnAddContact = (Button) thisScreensView.findViewById(R.id.btnAddContact);
        btnAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to contacts
                if (contacts.size() < 6) {
                    // Picking from Phone.CONTENT_URI returns a URI for a single phone-number row,
                    // which onActivityResult queries for its name and number.
                    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(i, PICK_NUMBER);
                } else {
                    showAlert("Maximum", "Remove an Emergency Contact before adding another one.");
                }
            }
        });
        layoutList = (LinearLayout) thisScreensView.findViewById(R.id.layoutList);
        layoutCounter = (LinearLayout) thisScreensView.findViewById(R.id.layoutCounter);
        txtCounter = (TextView) thisScreensView.findViewById(R.id.txtCounter);
        // The counter stays hidden until startAlertTimer swaps it in for the list.
        layoutCounter.setVisibility(View.GONE);

        btnCancelAlert = (Button) thisScreensView.findViewById(R.id.btnCancelAlert);
        btnCancelAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BT_debugger.showIt(fragmentName + ": cancelAlert");
                // Removing the pending tick before resetting to 5 means the next startAlertTimer
                // counts the full five seconds.
                timerHandler.removeCallbacks(timerRunnable);
                alertSecs = 5;
                layoutCounter.setVisibility(View.GONE);
                layoutList.setVisibility(View.VISIBLE);
            }
        });
        return thisScreensView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        setHasOptionsMenu(true);
        if (itemAdapter == null) {
            itemAdapter = new ItemAdapter(getActivity());
            listView.setAdapter(itemAdapter);
        }
        // loadContacts rebuilds both lists from scratch, so running it from both onStart and
        // onResume does not duplicate rows.
        loadContacts();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        BT_debugger.showIt(fragmentName + ":onActivityResult");
        super.onActivityResult(reqCode, resultCode, data);
        // Set before the request code is checked, so any return from the picker, even a cancelled
        // one, keeps the onResume that follows from starting a countdown.
        didSendAlert = true;

        if (reqCode == PICK_NUMBER) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
                // The picked URI names one row, so only the first row is read.
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                cursor.close();
                BT_debugger.showIt("CONTACT NAME: " + name);
                BT_debugger.showIt("CONTACT NUMBER: " + number);
                try {
                    BT_debugger.showIt("NAME: " + name);
                    BT_debugger.showIt("NUMBER: " + number);
                    BT_item tmpItem = new BT_item();
                    tmpItem.setItemId("na");
                    tmpItem.setItemNickname("na");
                    tmpItem.setItemType("BT_contact");
                    // JSONObject.quote adds the surrounding quotes and escapes characters, so a
                    // name containing a double quote still gives valid JSON. Only name and number
                    // are read back later.
                    String json = "{\"itemId\":\"n/a\", \"itemType\":\"BT_contact\", \"itemNickname\":\"na\", \"name\":" + JSONObject.quote(name) + ", \"number\":" + JSONObject.quote(number) + "}";
                    JSONObject tmpJson = null;
                    try {
                        // If parsing fails, tmpJson stays null and the item is stored without
                        // JSON.
                        tmpJson = new JSONObject(json);
                    } catch (JSONException e) {
                    }
                    tmpItem.setJsonObject(tmpJson);
                    // The item goes into both lists at the same index and is written to the cache
                    // at once, so the file matches the screen.
                    contacts.add(tmpItem);
                    itemAdapter.addItem(tmpItem);
                    saveContacts();
                    itemAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");
        setHasOptionsMenu(true);
        // CiCi - PAGE TITLE
        String title = "Emergency";
        BT_activity_main.toolbar.setTitle(title);
        // CiCi - INFO ICON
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
        // Right-aligned and vertically centred, with a 20-pixel right margin.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.setMargins(0, 0, 20, 0);
        BT_activity_main.toolbar.addView(imgIcon, layoutParams);
        if (itemAdapter == null) {
            itemAdapter = new ItemAdapter(getActivity());
            listView.setAdapter(itemAdapter);
        }
        loadContacts();
        // For example, opening the screen with two saved contacts and didSendAlert false hides the
        // list and starts counting at once.
        if (contacts.size() > 0) {
            if (didSendAlert == false) {
                startAlertTimer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BT_debugger.showIt(fragmentName + ":onPause");
        // Stops a running countdown and resets it, so the next onResume that starts one begins
        // again at 5.
        timerHandler.removeCallbacks(timerRunnable);
        alertSecs = 5;
    }

    /**************************************************************************************************************
     * SAVE EMERGENCY CONTACTS
     **************************************************************************************************************/
    public void saveContacts() {
        BT_debugger.showIt(fragmentName + ":saveContacts");
        // Builds a JSON string of the contacts for caching (loadContacts handles its loading)
        String list = "{\"contacts\":[";
        int count = contacts.size();
        for (int i = 0; i < count; i++) {
            BT_item thisItem = contacts.get(i);
            // A contact whose JSON lacks name or number throws here and is left out of the file.
            try {
                String name = thisItem.getJsonObject().getString("name");
                String number = thisItem.getJsonObject().getString("number");
                list += "{\"name\":" + JSONObject.quote(name) + ", \"number\":" + JSONObject.quote(number) + "},";
            } catch (JSONException e) {
            }
        }
        // Each entry ends with a comma, so when the list is not empty the last one is cut before
        // closing the array.
        if (contacts.size() > 0) {
            list = list.substring(0, list.length() - 1);
        }
        list += "]}";
        // Overwrites the whole cache file each time.
        BT_fileManager.saveTextFileToCache(list, saveAsFileName);
    }

    /**************************************************************************************************************
     * LOAD EMERGENCY CONTACTS
     **************************************************************************************************************/
    public void loadContacts() {
        BT_debugger.showIt(fragmentName + ":loadContacts");
        // Assigning a new list instead of clearing the old one, together with clearing mData,
        // empties both lists before the file is read.
        contacts = new ArrayList<BT_item>();
        itemAdapter.mData.clear();
        // With no cache file, both lists stay empty and no row click handler is set.
        if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
            // READ FILE - BEGIN
            String screenData = BT_fileManager.readTextFileFromCache(saveAsFileName);
            // READ FILE - END
            try {
                // Parses the cached contact list
                if (screenData.length() > 10) {
                    // Reached only for files longer than ten characters; an empty saved list,
                    // {"contacts":[]}, is 15 characters and parses to zero rows.
                    JSONObject json = new JSONObject(screenData);
                    JSONArray tmpContacts = json.getJSONArray("contacts");
                    for (int i = 0; i < tmpContacts.length(); i++) {
                        JSONObject tmpJson = tmpContacts.getJSONObject(i);
                        BT_item tmpItem = new BT_item();
                        if (tmpJson.has("name")) {
                            // Items read from the file get the name as itemId and the type
                            // "number", unlike picked items ("na", "BT_contact"). The rest of this
                            // class reads only the JSON name and number.
                            tmpItem.setItemId(tmpJson.getString("name"));
                        }
                        if (tmpJson.has("number")) {
                            tmpItem.setItemType("number");
                        }
                        tmpItem.setJsonObject(tmpJson);
                        contacts.add(tmpItem);
                        // Custom List Adapter/View - BEGIN
                        itemAdapter.addItem(tmpItem);
                        // Custom List Adapter/View - END
                    }
                }
            } catch (Exception e) {
                // A bad entry stops parsing there, and entries already added stay in both lists.
                BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
            }

            // Tapping a row asks for confirmation. selectedIndex carries the tapped position into
            // the dialog's yes callback.
            AdapterView.OnItemClickListener clickHandler = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Remove Item From List
                    selectedIndex = position;
                    if (position > -1) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Remove Contact?")
                                .setMessage("Long press (press and hold) a row to remove a contact")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (selectedIndex > -1) {
                                            // The same index is removed from both lists to keep
                                            // them aligned, and then the cache is rewritten.
                                            contacts.remove(selectedIndex);
                                            itemAdapter.removeItemAtIndex(selectedIndex);
                                            saveContacts();
                                            itemAdapter.notifyDataSetChanged();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                }
            };
            // Set only when a cache file exists, so a screen that has never saved contacts has no
            // remove handler until a later reload.
            listView.setOnItemClickListener(clickHandler);
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**************************************************************************************************************
     * ALERT COUNTDOWN
     **************************************************************************************************************/
    public void startAlertTimer() {
        BT_debugger.showIt(fragmentName + ":startAlertTimer");
        layoutList.setVisibility(View.GONE);
        layoutCounter.setVisibility(View.VISIBLE);
        // With a delay of 0 the first tick runs on the next pass of the main loop and shows 5 at
        // once.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**************************************************************************************************************
     * SEND ALERTS
     **************************************************************************************************************/
    public void alertContacts() {
        BT_debugger.showIt(fragmentName + ":alertContacts");
        // An empty list sends nothing.
        if (contacts.size() > 0) {
            apiCommand = "userSendAlerts";
            APITask postToServerTask = new APITask();
            // execute runs doInBackground on a background thread and delivers its result to
            // onPostExecute on the main thread.
            postToServerTask.execute(new String[]{""});
        }
    }

    /**************************************************************************************************************
     * CALLS SERVER (WHICH MESSAGES CONTACTS)
     **************************************************************************************************************/
    private class APITask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            BT_debugger.showIt(fragmentName + ": APITask doInBackground");
            HttpURLConnection urlConnection = null;
            // Building API URL - BEGIN
            String useURL = cici_appDelegate.appApiURL;
            useURL += "/?command=" + apiCommand;
            // uid and userGuid both carry the root user's GUID, and requestId gets a fresh GUID
            // for each call.
            useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
            useURL += "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
            useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
            useURL += "&requestId=" + BT_strings.fnCreateGuid();
            useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
            useURL += "&deviceState=na";
            useURL += "&deviceId=" + cici_appDelegate.rootApp.getRootDevice().getDeviceId();
            useURL += "&deviceLatitude=" + cici_appDelegate.rootApp.getRootDevice().getDeviceLatitude();
            useURL += "&deviceLongitude=" + cici_appDelegate.rootApp.getRootDevice().getDeviceLongitude();

            // Phone numbers stripped of spaces and punctuation, separated by "|"
            String nums = "";
            // Reads the fragment's contacts list from the background thread.
            int count = contacts.size();
            for (int i = 0; i < count; i++) {
                BT_item thisItem = contacts.get(i);
                try {
                    String number = thisItem.getJsonObject().getString("number");
                    // For example, "+1 (555) 010-2000" becomes "+15550102000|". Every number, the
                    // last included, is followed by "|", so two numbers give "a|b|".
                    number = number.replaceAll("\\s+", "");
                    number = number.replace("(", "");
                    number = number.replace(")", "");
                    number = number.replace("-", "");
                    number = number.replace(" ", "");
                    nums += number + "|";
                } catch (JSONException e) {
                }
            }
            useURL += "&alertNumbers=" + Uri.encode(nums); // a "+" left bare would reach the server as a space

            BT_debugger.showIt(fragmentName + ": doInBackground " + apiCommand);
            try {
                URL url = new URL(useURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting has a 5 s limit and reading a 15 s one.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(15000);
                // getInputStream connects and sends a GET request. A status of 400 or above throws
                // and ends up as an empty reply.
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader r = new BufferedReader(isw);
                StringBuilder stringResults = new StringBuilder();
                String line;
                // Lines are joined without newlines, which leaves a JSON body parseable.
                while ((line = r.readLine()) != null) {
                    stringResults.append(line);
                }
                apiResults = stringResults.toString();
                in.close();
            } catch (SocketTimeoutException e) {
                // A timeout and any other failure both leave an empty result, which onPostExecute
                // treats as offline.
                BT_debugger.showIt(fragmentName + ": doInBackground EXCEPTION (0): " + e.toString());
                apiResults = "";
            } catch (Exception e) {
                BT_debugger.showIt(fragmentName + ": doInBackground EXCEPTION (1): " + e.toString());
                apiResults = "";
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return apiResults;
        }

        @Override
        protected void onPostExecute(String result) {
            BT_debugger.showIt(fragmentName + ":APITask onPostExecute RESULT: " + result);
            if (getActivity() == null) { BT_activity_main.hideProgress(); return; } // the screen was left meanwhile
            // A result of one character or less counts as a failure. A longer reply marks the
            // alert as sent only when the server answers with a "success" status.
            if (result.length() > 1) {
                // Set before parsing and cleared below if the reply does not report success.
                didSendAlert = true;
                JSONObject objRaw;
                boolean sent = false;
                try {
                    objRaw = new JSONObject(result.toString());
                    if (objRaw != null) {
                        // With no response key, sent stays false and the error path below restores
                        // the list.
                        if (objRaw.has("response")) {
                            // GET JSON OBJECT
                            objRaw = objRaw.getJSONObject("response");
                            // A refusal comes back with another status. A reply that lacks the
                            // status or resultsData throws, and the catch below leaves sent false.
                            sent = objRaw.getString("status").equalsIgnoreCase("success");
                            // Fetching resultsData means a reply without it throws before the
                            // success dialog.
                            objRaw = objRaw.getJSONObject("resultsData");
                            layoutCounter.setVisibility(View.GONE);
                            layoutList.setVisibility(View.VISIBLE);
                            // For example, {"response":{"status":"success","resultsData":{}}}
                            // hides the counter and shows "Alerts Sent".
                            if (sent) showAlert("Alerts Sent", "CiCi sent each of your Emergency Conacts an SMS.");
                        }
                    }
                } catch (Exception e) {
                    BT_debugger.showIt(fragmentName + ":onPostExecute EXCEPTION " + e.toString());
                    sent = false;
                }
                BT_activity_main.hideProgress();
                // Any reply that does not succeed clears didSendAlert, so the next resume with
                // contacts starts a new countdown.
                if (!sent) {
                    didSendAlert = false;
                    layoutCounter.setVisibility(View.GONE);
                    layoutList.setVisibility(View.VISIBLE);
                    showAlert("Error Alerting Contacts", "There was an error sending an alert to your contacts, please make sure your devices is connected to the network.");
                }
            } else {
                // An empty or one-character reply leaves didSendAlert as it was, and the counter
                // layout is not hidden on this path.
                BT_debugger.showIt(fragmentName + " onPostExecute results.length DEVICE OFFLINE");
                BT_activity_main.hideProgress();
                showAlert("Error Alerting Contacts", "There was an error sending an alert to your contacts, please make sure your devices is connected to the network.");
            }
        }
    }

    /**************************************************************************************************************
     * OPTIONS MENU
     **************************************************************************************************************/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menu callbacks only log and pass through to BT_frag_base.
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**************************************************************************************************************
     * LISTVIEW ADAPTER (CICI)
     **************************************************************************************************************/
    class ItemAdapter extends BaseAdapter {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private LayoutInflater mInflater;
        /**
         * Row data, kept index-aligned with the fragment's contacts list; loadContacts clears it
         * directly.
         */
        private ArrayList<BT_item> mData = new ArrayList<BT_item>();
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

        public ItemAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final BT_item item) {
            mData.add(item);
            // Each add refreshes the list view, so callers' own notifyDataSetChanged calls repeat
            // the refresh.
            notifyDataSetChanged();
        }

        public void removeItemAtIndex(int pos) {
            mData.remove(pos);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // getViewTypeCount reports one type, so this must return 0 (TYPE_ITEM), which it does
            // while sectionHeader holds no positions.
            return sectionHeader.contains(position) ?
                    TYPE_SEPARATOR :
                    TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public BT_item getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids shift when a row above is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            final ViewHolder holder;

            // A recycled row keeps its ViewHolder in the tag, so its text views are looked up only
            // when the row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the layout's root parameters are not applied
                // against the list.
                convertView = mInflater.inflate(R.layout.cici_emergency_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.txtSubtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BT_item theItem = mData.get(position);
            try {
                // A missing name or number throws, and the exception is swallowed here.
                holder.titleView.setText(theItem.getJsonObject().getString("name"));
                holder.subtitleView.setText(theItem.getJsonObject().getString("number"));
            } catch (Exception e) {
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView subtitleView;
            public TextView titleView;
        }
    }
}
