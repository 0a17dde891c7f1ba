/*
 * Shows a list of interpreter languages and, when a signed-in user taps one, opens a call screen
 * with a dial number chosen for that language. onCreateView allocates the item lists and attaches
 * ChildItemAdapter, which renders filteredItems. When the list is still empty, onResume fills
 * those lists from the languages_data.txt asset through parseScreenData, which also installs the
 * tap handler. onStart runs findClosestCity, which compares the device coordinates with each city
 * in the city-languages asset and keeps the nearest city's language string. showLocalLanguages
 * clears the list and starts RebuildListWorker, whose completion calls showTopTenAfterDelay to
 * refill filteredItems from that nearest city's languages or from ten fixed defaults, so
 * findClosestCity has to run first for the local list to appear.
 */
package com.oblatix;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own scroll listener, so the position fields below track the ListView; the
 * same first-visible index is reused to restore the scroll offset after the list is rebuilt.
 */
public class cici_interpreters extends BT_frag_base implements AbsListView.OnScrollListener {
    // -------------------------------------------------
    public String fragmentName = "cici_interpreters";
    // -------------------------------------------------
    boolean didCreate = false;
    /**
     * Set only by parseScreenData once an "items" array has been read, even an empty one; onResume
     * needs it before restoring a selection.
     */
    boolean didLoadData = false;
    String JSONData = "";
    /**
     * Every parsed language item; parseScreenData puts the same BT_item objects into this list and
     * into filteredItems.
     */
    ArrayList<BT_item> childItems = null;
    /**
     * The rows actually displayed: the adapter's count, its rows and the tap handler's lookup all
     * index into this list, so it must stay in step with the ListView.
     */
    ArrayList<BT_item> filteredItems = null;
    ArrayList<BT_item> top10Items = null;
    ChildItemAdapter childItemAdapter;
    ListView myListView = null;
    /**
     * Position of the last tapped row, or -1 before any tap; onResume uses it to reselect that row
     * when the screen comes back, for example from the call screen.
     */
    int selectedIndex = -1;
    // -------------------------------------------------
    int currentFirstVisibleItem = -1;
    /**
     * Latest values reported by onScroll; isScrollCompleted compares them to detect that the end
     * of the list is visible.
     */
    int currentVisibleItemCount = -1;
    int currentTotalItemCount = -1;
    int currentScrollState = -1;
    String saveAsFileName = "";
    // -------------------------------------------------
    String localCity = "";
    /**
     * Filled by findClosestCity from the nearest city's record: the city name and its raw "langs"
     * string, with loadedNearbyLangs becoming true as soon as any city has been matched.
     */
    String localList = "";
    Boolean loadedNearbyLangs = false;
    // -------------------------------------------------
    public cici_interpreters() {
    }

    // -------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BT_debugger.showIt(fragmentName + ":onCreateView()");
        // Inflated with attachToRoot false because the fragment system attaches the returned view
        // itself.
        View thisScreensView = inflater.inflate(R.layout.cici_interpreters, container, false);

        // instantiate data objects
        childItems = new ArrayList<BT_item>();
        // The lists are created here, before the adapter is attached, because
        // ChildItemAdapter.getCount reads filteredItems and parseScreenData and showLocalLanguages
        // call clear on all of them.
        filteredItems = new ArrayList<BT_item>();
        top10Items = new ArrayList<BT_item>();

        // place any necessary caching info here
        saveAsFileName = "interpreters_screenData.txt";

        // find and point to the list element so we can use it later
        myListView = (ListView) thisScreensView.findViewById(R.id.listView);

        // listen for scroll events
        myListView.setOnScrollListener(this);
        myListView.setVerticalScrollBarEnabled(false);
        myListView.setHorizontalScrollBarEnabled(false);
        myListView.setFastScrollEnabled(false);
        myListView.setSmoothScrollbarEnabled(false);

        // hookup the adapter for the list
        childItemAdapter = new ChildItemAdapter();
        // The adapter starts with an empty filteredItems, and that count of 0 is what makes
        // onResume load the language asset.
        myListView.setAdapter(childItemAdapter);

        // we did create this screen
        didCreate = true;

        // send it back
        return thisScreensView;
    }

    // -------------------------------------------------
    @Override
    public void onStart() {
        BT_debugger.showIt(fragmentName + ":onStart");
        super.onStart();
        // Keeps an adapter available even when onCreateView has not supplied one.
        if (childItemAdapter == null) {
            childItemAdapter = new ChildItemAdapter();
        }

        // Runs on every start, so the nearest city is recomputed from the device's current
        // coordinates each time the screen becomes visible.
        findClosestCity();
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");

        // load the language list from assets if it is still empty
        if (myListView.getAdapter().getCount() < 1) {
            // see if asset file exists
            String internalLangDataFileName = "languages_data.txt";
            // The language list is read from the bundled asset only when the adapter shows no
            // rows, so returning to this screen with a filled list skips reparsing.
            if (BT_fileManager.doesProjectAssetExist("", internalLangDataFileName)) {
                // read json
                BT_debugger.showIt(fragmentName + ":onStart using asset data");
                // parseScreenData replaces the three lists, installs the tap handler and
                // reattaches the adapter, so after this call the rows are visible.
                String parseData = BT_fileManager.readTextFileFromAssets("", internalLangDataFileName);

                // parse json
                parseScreenData(parseData);
            } else {
                BT_debugger.showIt(fragmentName + ":onStart ASSET DATA DOES NOT EXIST");
            }
        }

        // A row is reselected only after data has been loaded and the user has tapped something;
        // for example, returning after a tap on row 3 selects row 3 again.
        if (didCreate && didLoadData && selectedIndex > -1 && myListView != null) {
            if (myListView.getAdapter().getCount() >= selectedIndex) {
                myListView.requestFocusFromTouch();
                myListView.setSelection(selectedIndex);
            }
        }

        // add a button styled as image to toolbar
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

        // add button to toolbar
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Gravity right plus a 20 pixel right margin keeps the icon at the toolbar's right edge,
        // vertically centred.
        layoutParams.setMargins(0,0,20,0);
        // The icon is added to the activity-wide toolbar, not to this fragment's own layout.
        BT_activity_main.toolbar.addView(imgIcon, layoutParams);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BT_debugger.showIt(fragmentName + ":onDestroy Screen");
        onSaveInstanceState(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BT_debugger.showIt(fragmentName + ":onSaveInstanceState");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll state changes are when the end-of-list check runs; onScroll only records
        // positions.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        currentTotalItemCount = totalItemCount;
    }

    /**
     * The end of the list is visible when the first visible index plus the visible count reaches
     * the total; for example, first 15, visible 5, total 20 gives 20 >= 20, while the
     * visibleItemCount > 0 test keeps an empty list from counting.
     */
    public void isScrollCompleted() {
        if (currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount && currentVisibleItemCount > 0) {
            // This means the scrolling has stopped; don't take action
            if (currentScrollState == SCROLL_STATE_IDLE) {
                // hook for scroll ended
            }
        }
    }

    // -------------------------------------------------

    public void verifyMasterLanguageImages() {
        // Walks the master language asset and logs each language whose native or target flag
        // drawable cannot be found; it changes no fields.
        BT_debugger.showIt(fragmentName + ":verifyMasterLanguageImages");
        ArrayList<String> displayLangs = new ArrayList<>();

        // master languages list
        String internalDataFileName = "languages_data.txt";   // should be all language names and image names
        String localLangsData = BT_fileManager.readTextFileFromAssets("", internalDataFileName);

        // parse data and check each language's images
        try {
            // parse JSON into object
            JSONObject obj = new JSONObject(localLangsData);

            if (obj.has("items")) {
                JSONArray langs = obj.getJSONArray("items");
                for (int i = 0; i < langs.length(); i++) {
                    JSONObject lang = langs.getJSONObject(i);
                    // getString throws when an item lacks "language" or "imgName", and since the
                    // only catch is outside the loop, one bad item stops the check for every item
                    // after it.
                    String langName = lang.getString("language");
                    String imgName = lang.getString("imgName");
                    // Both variant names come from the item's imgName; for example,
                    // "el_spanish.png" becomes "el_spanish_native.png" and
                    // "el_spanish_target.png".
                    String nativeImageName = imgName.replace(".png", "_native.png");
                    String targetImageName = imgName.replace(".png", "_target.png");

                    // The lookup goes through the application's resources and package name, so it
                    // searches this app's drawables.
                    int nativeResourceId =cici_appDelegate.getApplication().getResources().getIdentifier(nativeImageName, "drawable", cici_appDelegate.getApplication().getPackageName());
                    int targetResourceId =cici_appDelegate.getApplication().getResources().getIdentifier(targetImageName, "drawable", cici_appDelegate.getApplication().getPackageName());

                    // getIdentifier returns 0 when the resource is missing
                    if (nativeResourceId == 0) {
                        BT_debugger.showIt("########### NATIVE IMAGE DOES NOT EXIST: LANG: " + langName + " IMAGE: " + nativeImageName);
                    }
                    if (targetResourceId == 0) {
                        BT_debugger.showIt("########### TARGET IMAGE DOES NOT EXIST: LANG: " + langName + " IMAGE: " + targetImageName);
                    }
                }
            }

        } catch (Exception ex) {
            // Read or parse failures are only logged; the method returns normally.
            BT_debugger.showIt(fragmentName + ":verifyMasterLanguageImages EXCEPTION trying to parse JSON data? ERROR: " + ex.toString());
        }
    }

    // -------------------------------------------------

    public void verifyLocalLanguages() {
        // Checks the flag drawables for each language named by the cities in the city-languages
        // asset, logging each native resource id and each missing image.
        BT_debugger.showIt(fragmentName + ":verifyLocalLanguages");

        // city languages list
        String localLangsData = BT_fileManager.readTextFileFromAssets("", cici_appDelegate.appLangFileName);

        // parse data and check each city's language images
        try {
            // parse JSON into object
            JSONObject obj = new JSONObject(localLangsData);

            if (obj.has("cityLanguages")) {
                JSONArray cities = obj.getJSONArray("cityLanguages");
                BT_debugger.showIt(fragmentName + ":verifyLocalLanguages City Count: " + cities.length());

                // setup some indexes to run through range within loop *MONITOR PERFORMANCE*
                int start = 0;
                // Only cities with index 0 through 200 inclusive are checked, at most 201; with
                // 250 cities, indexes 201 to 249 are skipped.
                int end = 200;

                for (int i = 0; i < cities.length(); i++) {
                    if (i >= start && i <= end && i <= cities.length()) {
                        JSONObject cityObj = cities.getJSONObject(i);
                        String cityName = cityObj.getString("city");
                        String cityLangs = cityObj.getString("langs");
                        BT_debugger.showIt(fragmentName + " verifyLocalLanguages: " + cityName + " (" + i + ")");
                        // The per-city try lets a failure inside one city's language loop be
                        // logged while the next city is still checked; a missing "city" or "langs"
                        // key throws before it and ends the whole scan in the outer catch.
                        try {
                            // Languages in a city's "langs" string may be separated by "- " or by
                            // commas; turning "- " into ", " lets one split handle both, so
                            // "Spanish- Tagalog, Korean" yields Spanish, Tagalog and Korean after
                            // trimming.
                            String langsForCity = cityLangs.replace("- ", ", ");
                            String[] langs = langsForCity.split(",");
                            for (int x = 0; x < langs.length; x++) {
                                String langName = langs[x].trim();
                                // The image name is built from the language name, lowercased with
                                // spaces turned into underscores, so "Haitian Creole" gives
                                // "el_haitian_creole.png", the same rule ChildItemAdapter uses for
                                // rows without an imgName.
                                String imgName = "el_" + langName.toLowerCase() + ".png";
                                imgName = imgName.replace(" ", "_");

                                // native/target image names
                                String nativeImageName = imgName.replace(".png", "_native.png");
                                String targetImageName = imgName.replace(".png", "_target.png");

                                int nativeResourceId =cici_appDelegate.getApplication().getResources().getIdentifier(nativeImageName, "drawable", cici_appDelegate.getApplication().getPackageName());
                                int targetResourceId =cici_appDelegate.getApplication().getResources().getIdentifier(targetImageName, "drawable", cici_appDelegate.getApplication().getPackageName());

                                BT_debugger.showIt("########### TARGET ID (" + nativeImageName + "): " + nativeResourceId);
                                // getIdentifier returns 0 when the resource is missing
                                if (nativeResourceId == 0) {
                                    BT_debugger.showIt("########### IMAGE DOES NOT EXIST (" + langName + "): " + nativeImageName);
                                }
                                if (targetResourceId == 0) {
                                    BT_debugger.showIt("########### IMAGE DOES NOT EXIST (" + langName + "): " + targetImageName);
                                }
                            }

                        } catch (Exception ex) {
                            BT_debugger.showIt(fragmentName + ":verifyLocalLanguages EXCEPTION (1): " + ex.toString());
                        }
                    }
                }
            }

        } catch (Exception ex) {
            BT_debugger.showIt(fragmentName + ":verifyLocalLanguages EXCEPTION (2) trying to parse JSON data? ERROR: " + ex.toString());
        }
    }

    // -------------------------------------------------
    public void findClosestCity() {
        // The nearby-city fields are reset first, so when the device has no usable coordinates or
        // the asset is missing they stay empty and loadedNearbyLangs stays false, which sends
        // showTopTenAfterDelay to its default list.
        BT_debugger.showIt(fragmentName + ":findClosestCity");
        // refresh city data
        localCity = "";
        localList = "";
        loadedNearbyLangs = false;

        // Coordinates arrive as strings from the root device object, and each must be at least two
        // characters long before it is parsed as a double.
        String deviceLatitude = cici_appDelegate.rootApp.getRootDevice().getDeviceLatitude();
        String deviceLongitude = cici_appDelegate.rootApp.getRootDevice().getDeviceLongitude();
        Location closestLocation = null;
        float closestLocationDistance = -1;
        // -------------------------------------------------------

        // -------------------------------------------------------
        // CALCULATE DISTANCE & WHICH ONE IS CLOSEST
        // -------------------------------------------------------
        if (deviceLatitude.length() >= 2 && deviceLongitude.length() >= 2) {
            // "providerNa" is only the provider label the Location constructor takes; these
            // objects are used solely for distanceTo.
            Location deviceLocation = new Location("providerNa");
            deviceLocation.setLatitude(Double.parseDouble(deviceLatitude));
            deviceLocation.setLongitude(Double.parseDouble(deviceLongitude));

            // -----------------------------------------------------------------
            // read static data into string - file should be in assets folder
            // -----------------------------------------------------------------
            if (BT_fileManager.doesProjectAssetExist("", cici_appDelegate.appLangFileName)) {
                String cityData = BT_fileManager.readTextFileFromAssets("", cici_appDelegate.appLangFileName);

                try {
                    // parse JSON into object
                    JSONObject obj = new JSONObject(cityData);

                    if (obj.has("cityLanguages")) {
                        JSONArray cities = obj.getJSONArray("cityLanguages");
                        for (int i = 0; i < cities.length(); i++) {
                            JSONObject city = cities.getJSONObject(i);
                            Location locObj = new Location("providerNa");
                            locObj.setLatitude(Double.parseDouble(city.getString("lat")));
                            locObj.setLongitude(Double.parseDouble(city.getString("lon")));

                            // distanceTo gives the distance in meters between the device and this
                            // city.
                            float currentDistance = deviceLocation.distanceTo(locObj);

                            // initialize with first element we see
                            if (closestLocation == null) {
                                // The first city seeds the minimum so the strict comparison below
                                // has a value to beat.
                                closestLocation = locObj;
                                closestLocationDistance = currentDistance;
                                loadedNearbyLangs = true;
                                localCity = city.getString("city");
                                localList = city.getString("langs");
                            }

                            // calculate distance and find closest
                            if (currentDistance < closestLocationDistance) {
                                // Only a strictly smaller distance replaces the current choice, so
                                // on a tie the earlier city in the file wins; distances 1200, 800,
                                // 800 keep the second city.
                                closestLocation = locObj;
                                closestLocationDistance = currentDistance;

                                loadedNearbyLangs = true;
                                localCity = city.getString("city");
                                localList = city.getString("langs");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A parse error mid-loop leaves whichever nearest city was found among the
                    // cities read before the failure.
                    BT_debugger.showIt(fragmentName + ":findClosestCity EXCEPTION trying to parse JSON data? ERROR: " + ex.toString());
                }
            }
        }
    }

    // -------------------------------------------------
    public void showLocalLanguages() {
        // Blanks and hides the list, shows the progress spinner, then rebuilds the rows through
        // RebuildListWorker, whose completion on the main thread calls showTopTenAfterDelay.
        BT_debugger.showIt(fragmentName + ":showLocalLanguages");

        // Clearing here matters because showTopTenAfterDelay only appends to filteredItems.
        filteredItems.clear();
        top10Items.clear();
        // The list stays hidden until showTopTenAfterDelay makes it visible again.
        myListView.setVisibility(View.GONE);

        String useLat = cici_appDelegate.rootApp.getRootDevice().getDeviceLatitude();
        String useLon = cici_appDelegate.rootApp.getRootDevice().getDeviceLongitude();
        if (useLat.length() < 1) { }
        if (useLon.length() < 1) { }

        // build the list in the background
        // The spinner is hidden by the delayed thread in showTopTenAfterDelay, three seconds after
        // the list is rebuilt.
        BT_activity_main.showProgress();
        // The string argument is not read by doInBackground.
        new RebuildListWorker().execute("");

    }

    // -------------------------------------------------
    public void showTopTenAfterDelay() {
        // Items built here carry only "language" and "query", so the adapter derives each row's
        // flag image from the language name rather than from an imgName.
        BT_debugger.showIt(fragmentName + ":showTopTenAfterDelay");

        // build top 10 list for local area
        if (loadedNearbyLangs) {
            try {
                // Same separator handling as verifyLocalLanguages: "- " becomes ", " so a single
                // comma split separates the nearest city's languages.
                String langsForCity = localList.replace("- ", ", ");
                String[] langs = langsForCity.split(",");
                for (int x = 0; x < langs.length; x++) {

                    // create custom JSON for the list item
                    BT_item lang = new BT_item();
                    // The item's JSON is assembled by string concatenation with the trimmed name
                    // in both "language" and "query"; if a name breaks the JSON syntax, tmpJson
                    // stays null and the item is still added.
                    String langData = "{\"language\":\"" + langs[x].trim() + "\", \"query\":\"" + langs[x].trim() + "\"}";
                    JSONObject tmpJson = null;
                    try {
                        tmpJson = new JSONObject(langData);
                    } catch (JSONException e) {
                        // keep going
                    }
                    lang.setJsonObject(tmpJson);
                    filteredItems.add(lang);
                }
            } catch (Exception ex) {
                // keep going
            }
        } else { // set defaults
            // add top languages list
            // -----------------------------------------------------------------------
            // create custom JSON for the list items
            BT_item lang0 = new BT_item();
            // Once parseScreenData has installed the tap handler these defaults go through it like
            // any row; Chinese, Tagalog, French and Italian have no case of their own there and
            // dial callNumberOther.
            String langData = "{\"language\":\"Spanish\", \"query\":\"Spanish\"}";
            JSONObject tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang0.setJsonObject(tmpJson);
            filteredItems.add(lang0);
            // -----------------------------------------------------------------------
            BT_item lang1 = new BT_item();
            langData = "{\"language\":\"Chinese\", \"query\":\"Chinese\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang1.setJsonObject(tmpJson);
            filteredItems.add(lang1);
            // -----------------------------------------------------------------------
            BT_item lang2 = new BT_item();
            langData = "{\"language\":\"Tagalog\", \"query\":\"Tagalog\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang2.setJsonObject(tmpJson);
            filteredItems.add(lang2);
            // -----------------------------------------------------------------------
            BT_item lang3 = new BT_item();
            langData = "{\"language\":\"Vietnamese\", \"query\":\"Vietnamese\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang3.setJsonObject(tmpJson);
            filteredItems.add(lang3);
            // -----------------------------------------------------------------------
            BT_item lang4 = new BT_item();
            langData = "{\"language\":\"French\", \"query\":\"French\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang4.setJsonObject(tmpJson);
            filteredItems.add(lang4);
            // -----------------------------------------------------------------------
            BT_item lang5 = new BT_item();
            langData = "{\"language\":\"German\", \"query\":\"German\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang5.setJsonObject(tmpJson);
            filteredItems.add(lang5);
            // -----------------------------------------------------------------------
            BT_item lang6 = new BT_item();
            langData = "{\"language\":\"Korean\", \"query\":\"Korean\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang6.setJsonObject(tmpJson);
            filteredItems.add(lang6);
            // -----------------------------------------------------------------------
            BT_item lang7 = new BT_item();
            langData = "{\"language\":\"Arabic\", \"query\":\"Arabic\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang7.setJsonObject(tmpJson);
            filteredItems.add(lang7);
            // -----------------------------------------------------------------------
            BT_item lang8 = new BT_item();
            langData = "{\"language\":\"Russian\", \"query\":\"Russian\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang8.setJsonObject(tmpJson);
            filteredItems.add(lang8);
            // -----------------------------------------------------------------------
            BT_item lang9 = new BT_item();
            langData = "{\"language\":\"Italian\", \"query\":\"Italian\"}";
            tmpJson = null;
            try {
                tmpJson = new JSONObject(langData);
            } catch (JSONException e) {
                // keep going
            }
            lang9.setJsonObject(tmpJson);
            filteredItems.add(lang9);
            // -----------------------------------------------------------------------
        }

        // reset the list
        myListView.invalidate();

        // update the adapter
        childItemAdapter.notifyDataSetChanged();

        // finally take the list off hold
        myListView.setVisibility(View.VISIBLE);

        // reset scroll position to original top position
        myListView.setSelectionFromTop(currentFirstVisibleItem, 0);

        // small delay before hiding the progress spinner
        Thread thread = new Thread() {
            // A separate thread is used so the three second wait does not block the main thread
            // that is showing the list.
            @Override
            public void run() {
                try {
                    // wait may only be called while holding the object's monitor, otherwise Java
                    // throws IllegalMonitorStateException, hence the synchronized block on the
                    // thread object itself.
                    synchronized (this) {
                        // Nothing in this class notifies this object, so the wait ends after its
                        // 3000 ms timeout unless the thread is interrupted.
                        wait(3000);
                    }
                } catch (InterruptedException ex) {
                    // do nothing
                }

                // hide progress
                // Called from this background thread, not the UI thread.
                BT_activity_main.hideProgress();
            }
        };
        thread.start();

    }

    // -------------------------------------------------
    public void filterLanguagesByLetter(String theLetter) {
        BT_debugger.showIt(fragmentName + ":filterLanguagesByLetter: " + theLetter);
    }

    // -------------------------------------------------
    public void parseScreenData(String theJSONString) {
        // Rebuilds the list from a JSON string with an "items" array: each item becomes a BT_item
        // in both childItems and filteredItems, then the tap handler and adapter are attached and
        // the spinner is hidden.
        BT_debugger.showIt(fragmentName + ":parseScreenData");

        try {
            // start with a fresh start
            childItems.clear();
            // Clearing first makes a second call replace rather than append; if parsing then fails
            // partway, the items read before the failure stay in both lists.
            filteredItems.clear();
            top10Items.clear();

            // parse JSON into object
            JSONObject raw = new JSONObject(theJSONString);

            JSONArray items = null;
            if (raw.has("items")) {
                items = raw.getJSONArray("items");
            }

            // encapsulate items
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject tmpJson = items.getJSONObject(i);
                    BT_item tmpItem = new BT_item();

                    // store values
                    if (tmpJson.has("itemId")) { tmpItem.setItemId(tmpJson.getString("itemId")); }
                    if (tmpJson.has("itemType")) { tmpItem.setItemType(tmpJson.getString("itemType")); }
                    // itemId and itemType are optional; the whole raw object is kept so the
                    // adapter and tap handler can read "language" and "imgName" from it.
                    tmpItem.setJsonObject(tmpJson);

                    // add to collection
                    filteredItems.add(tmpItem);
                    childItems.add(tmpItem);
                }
                // didLoadData is set even for an empty "items" array; only a missing key leads to
                // the error alert.
                didLoadData = true;
            } else {
                // warning
                showAlert(getString(R.string.errorTitle), getString(R.string.errorItems));
                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
            }

        } catch (Exception ex) {
            // warning
            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + ex.toString());
        }

        // ----------------------------------------------------------
        // HOOK UP LISTENER FOR TAP EVENTS
        // ----------------------------------------------------------
        AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Saved before the membership check, so onResume can reselect this row even when
                // the tap does nothing else.
                selectedIndex = position;
                BT_item tappedItem = filteredItems.get(position);
                // A missing "language" yields "", which matches no case below and so dials
                // callNumberOther.
                String language = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "language", "");

                // only allow for members
                if (cici_appDelegate.rootApp.getRootUser().getUserGuid().length() > 1) {

                    // pick the number based on language
                    String number = cici_appDelegate.callNumberOther;
                    // Reached only when the user's guid is longer than one character; matching is
                    // case-insensitive, so "Korean" picks callNumberKorean, while "Chinese" keeps
                    // callNumberOther because only MANDARIN is listed.
                    if (language.equalsIgnoreCase("SPANISH")) { number = cici_appDelegate.callNumberSpanish; }
                    if (language.equalsIgnoreCase("MANDARIN")) { number = cici_appDelegate.callNumberMandarin; }
                    if (language.equalsIgnoreCase("VIETNAMESE")) { number = cici_appDelegate.callNumberVietnamese; }
                    if (language.equalsIgnoreCase("JAPANESE")) { number = cici_appDelegate.callNumberJapanese; }
                    if (language.equalsIgnoreCase("KOREAN")) { number = cici_appDelegate.callNumberKorean; }
                    if (language.equalsIgnoreCase("RUSSIAN")) { number = cici_appDelegate.callNumberRussian; }
                    if (language.equalsIgnoreCase("SOMALI")) { number = cici_appDelegate.callNumberSomali; }
                    if (language.equalsIgnoreCase("ARABIC")) { number = cici_appDelegate.callNumberArabic; }
                    if (language.equalsIgnoreCase("GERMAN")) { number = cici_appDelegate.callNumberGerman; }

                    // create custom JSON for sending to next screen
                    BT_item tmpItem = new BT_item();
                    // The call screen receives a synthetic item of type cici_call whose JSON
                    // carries the title, language and number it displays and dials.
                    tmpItem.setItemId("na");
                    tmpItem.setItemType("cici_call");

                    // add JSON object to item
                    try {
                        // Built by concatenation, so a language or number containing a quote makes
                        // the JSON invalid; the error is logged and setJsonObject is skipped for
                        // this item.
                        String json = "{\"screenTitle\":\"Call Interpreter\", \"language\":\"" + language + "\", \"dialNumber\":\"" + number + "\"}";
                        JSONObject obj = new JSONObject(json);
                        tmpItem.setJsonObject(obj);
                    } catch (Exception ex) {
                        BT_debugger.showIt(fragmentName + " Lanuage EXCEPTION: " + ex.toString());
                    }

                    // init the screen
                    cici_call theFrag = new cici_call();
                    // The screen data is set before loadFragmentWithTitle shows the fragment, so
                    // the call screen has it from the start.
                    theFrag.setScreenData(tmpItem);
                    BT_activity_main.loadFragmentWithTitle(theFrag, "Call Interpreter");
                }

            }
        };
        // Installed after the try block, so taps are handled even when parsing failed; positions
        // refer to filteredItems as it stands at tap time, including after showTopTenAfterDelay
        // refills it.
        myListView.setOnItemClickListener(listItemClickHandler);

        // update the list with changes
        myListView.setAdapter(childItemAdapter);

        // reset scroll position to original top position
        myListView.setSelectionFromTop(currentFirstVisibleItem, 0);

        // clear list
        myListView.invalidate();

        BT_activity_main.hideProgress();
    }

    // -------------------------------------------------
    private class ChildItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows filteredItems, so any change to that list must be followed by
            // notifyDataSetChanged or a new setAdapter call, as showTopTenAfterDelay and
            // parseScreenData do.
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            // A position equal to the list size returns null instead of reaching
            // filteredItems.get.
            return position == filteredItems.size() ? null : filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each item's getItemIndex, with -1 for the position one past the
            // end.
            return position == filteredItems.size() ? -1 : filteredItems.get(position).getItemIndex();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a recycled row from the ListView and is reused as is, with only its
            // text, tag and image overwritten, so every shown value must be set on each call.
            View rowView = convertView;

            // get details to display
            BT_item tmpItem = filteredItems.get(position);
            // Both values default to "" when the item's JSON lacks the key.
            String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "language", "");
            String imgName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "imgName", "");
            // get row view
            if (rowView == null) {
                // create new
                LayoutInflater inflater = (LayoutInflater) cici_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated through the application's inflater with attachToRoot false, since the
                // ListView adds the row itself.
                rowView = inflater.inflate(R.layout.cici_interpreter_item, parent, false);
            }

            // resolve pointers to UI elements
            TextView titleView = (TextView) rowView.findViewById(R.id.titleView);
            ImageView imgLang = (ImageView) rowView.findViewById(R.id.imgLang);

            // copy pointer to control for later use
            rowView.setTag(tmpItem);

            // apply values to UI
            titleView.setText(titleText);

            // flag image based on desired language to show
            if (imgName.length() < 2) { imgName = ("el_" + titleText.toLowerCase() + ".png").replace(" ", "_"); }
            // An item without an imgName of at least two characters gets one derived from its
            // language, so "Tagalog" becomes "el_tagalog.png"; either way ".png" is swapped for
            // "_target.png", giving "el_tagalog_target.png".
            imgName = imgName.replace(".png", "_target.png");

            // set flag image if we have it
            if (imgName.length() > 2) {
                // Because short names were replaced above, the blank image is used only when the
                // JSON supplies an imgName exactly two characters long; every other row asks
                // BT_fileManager for a drawable by that name.
                imgLang.setImageDrawable(BT_fileManager.getDrawableByName(imgName));
            } else  {
                imgLang.setImageDrawable(getResources().getDrawable(R.drawable.bt_blank));
            }

            // send back the view
            return rowView;
        }

    } // end adapter class

    // -------------------------------------------------
    private class RebuildListWorker extends AsyncTask<String, Void, String> {

        /**
         * Nothing runs on the background thread; the task only defers showTopTenAfterDelay until
         * after showLocalLanguages has returned.
         */
        @Override
        protected String doInBackground(String... params) {
            // do nothing just yet
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, which the view and adapter calls in
            // showTopTenAfterDelay require.
            showTopTenAfterDelay();
        }

    } // end class


}
