/*
 * Shows a Google map with one pin per embassy, built from a JSON file cached under saveAsFileName.
 * onCreateView checks for a Maps API key in the manifest and for Google Play Services, then asks
 * for the map asynchronously; onMapReady sets up the map and draws the pins. onResume either
 * redraws from the cache, once the map is ready, or calls refresh(), whose worker thread saves the
 * file and posts to downloadScreenDataHandler so the redraw runs off the worker. Tapping a pin
 * opens a dialog whose More button loads a web view for that item. The drawing code and the tap
 * handlers share items, markers and markerIndexes.
 */
package com.oblatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Map with Pins
public class cici_embassies_map extends BT_frag_base implements OnMapReadyCallback {

    private String fragmentName = "cici_embassies_map";
    public View thisScreensView;
    DownloadScreenDataWorker downloadScreenDataWorker;
    /**
     * Cache file name that the downloader writes and parseScreenData reads; onResume also uses its
     * presence to decide whether to download.
     */
    public String saveAsFileName = "embassies.txt";
    /**
     * Holds the parsed entries in JSON order, so a position here is the index that markerIndexes
     * stores and that the dialog and details screen read.
     */
    ArrayList<BT_item> items = new ArrayList<BT_item>();
    public ArrayList<Marker> markers;
    /**
     * Maps a marker's id to its item's position in items; items without usable coordinates get no
     * marker, so the stored indexes can skip values, e.g. pins only for items 0 and 2.
     */
    public Map<String, Integer> markerIndexes;
    final Handler handler = new Handler();
    public SupportMapFragment mapFragment = null;
    /**
     * Stays null until onMapReady runs, and is never set if the map was not requested, so every
     * path into parseScreenData checks it or runs after it is set.
     */
    public GoogleMap googleMap = null;
    public String JSONData = "";
    public int droppedDevicePin = 0;
    public int selectedIndex = -1;
    boolean didLoad = false;

    public String showUserLocation = "";
    public String showUserLocationButton = "";
    public String defaultMapType = "";

    // Empty constructor required for fragment subclasses
    public cici_embassies_map() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisScreensView = inflater.inflate(R.layout.cici_embassies_map, container, false);

        // Created fresh with each view, so a recreated view starts without entries or markers from
        // an earlier map.
        items = new ArrayList<BT_item>();
        markers = new ArrayList<Marker>();
        markerIndexes = new HashMap<String, Integer>();

        showUserLocation = "1";
        defaultMapType = "default";

        boolean hasAPIKeyInManifest = false;
        boolean deviceHasGooglePlayServices = false;
        // Starts true and turns false only when the availability check below throws, which is
        // taken to mean the library is absent from the build.
        boolean projectHasGooglePlayServicesReference = true;

        // The map is only loaded when the API key and Google Play Services are present
        String tmpAPIKey = "";
        ApplicationInfo ai = null;
        PackageManager pm;
        try {

            pm = cici_appDelegate.getApplication().getPackageManager();
            ai = pm.getApplicationInfo(cici_appDelegate.getApplication().getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without this meta-data entry yields null, which the check below treats as
            // having no key.
            tmpAPIKey = (String) ai.metaData.get("com.google.android.maps.v2.API_KEY");

        } catch (PackageManager.NameNotFoundException e) {

            BT_debugger.showIt(fragmentName + ":onCreate. EXCEPTION. Google Maps v2 API Key not found in AndroidManifest?");
        }

        // The key counts only if it is non-empty and is not the literal placeholder text, compared
        // without regard to case.
        if (tmpAPIKey != null && tmpAPIKey.length() >= 1 && !tmpAPIKey.equalsIgnoreCase("GOOGLE_MAPS_FOR_ANDROID_V2_API_KEY_GOES_HERE")) {

            hasAPIKeyInManifest = true;
            BT_debugger.showIt(fragmentName + ":onCreate. Found Google Maps v2 API Key");

        } else {

            BT_debugger.showIt(fragmentName + ":onCreate. Google Maps v2 API Key not found in AndroidManifest?");

        }


        try {

            // Any result other than SUCCESS leaves deviceHasGooglePlayServices false, so the map
            // is not requested.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(cici_appDelegate.getApplication());

            // Showing status
            if (status == ConnectionResult.SUCCESS) {

                // Google Play Services is available
                deviceHasGooglePlayServices = true;

            }

        } catch (Exception e) {

            // Google Play Services not in project
            projectHasGooglePlayServicesReference = false;
            BT_debugger.showIt(fragmentName + ":onCreateView EXCEPTION (1) " + e.toString());

        }


        // All three must hold; otherwise no map is requested, onMapReady never runs and no pins
        // are drawn, though onResume can still download the data.
        if (hasAPIKeyInManifest && deviceHasGooglePlayServices && projectHasGooglePlayServicesReference) {

            try {

                // Get the map, this fires the onMapReady call
                mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
                mapFragment.getMapAsync(this);

            } catch (NoClassDefFoundError e) {

                // A missing maps class at run time is logged here instead of ending the app, and
                // the screen shows without a map.
                BT_debugger.showIt(fragmentName + ":onCreateView EXCEPTION (2) " + e.toString());
            }

        }

        return thisScreensView;

    }


    @Override
    public void onMapReady(GoogleMap map) {

        BT_debugger.showIt(fragmentName + ":OnMapReadyCallback");

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        map.setTrafficEnabled(true);
        map.setIndoorEnabled(true);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);

        try {

            // Without location permission this throws SecurityException; catching it lets the map
            // and pins load without the location layer.
            map.setMyLocationEnabled(true);

        } catch (SecurityException e) {

            BT_debugger.showIt(fragmentName + ": onMapReady EXCPETION " + e.toString());

        }

        // Must be assigned before parseScreenData, which draws straight onto googleMap.
        googleMap = map;
        // If the download has not finished yet, parseScreenData finds no cache file and does
        // nothing; the handler draws the pins when the file arrives.
        parseScreenData();

    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        setHasOptionsMenu(true);
    }


    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");

        setHasOptionsMenu(true);

        String title = "U.S. Embassies";
        BT_activity_main.toolbar.setTitle(title);


        // Add a search icon to the Toolbar
        ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
        imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgIcon.setImageResource(android.R.drawable.ic_menu_search);
        imgIcon.setTag(101);
        imgIcon.setClickable(true);

        // Open the embassies list when the icon is clicked
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment frag = BT_activity_main.fnGetFragmentWithType("cici_embassies");

                BT_activity_main.loadFragmentWithTitle(frag, "U.S. Embassies");

            }
        });


        // Places the icon at the right edge, centred vertically, with a 20-pixel right margin.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layoutParams.setMargins(0, 0, 20, 0);

        BT_activity_main.toolbar.addView(imgIcon, layoutParams);


        // With a cached file the pins are redrawn only if the map is ready, because otherwise
        // onMapReady will draw them; with no file the data is downloaded first.
        if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {

            if (googleMap != null) {

                parseScreenData();

            }



        } else {

            // No File Exists
            refresh();

        }

    }

    @Override
    public void onDestroyView() {
        BT_debugger.showIt(fragmentName + ": onDestroyView");
        super.onDestroyView();
        // findFragmentById gives null when no map fragment is attached to this view, hence the
        // check before removing it.
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        if (f != null)
            getChildFragmentManager().beginTransaction().remove(f).commit();
    }

    /**
     * Reads the cached JSON into items and puts one pin per located item on googleMap, in place of
     * the pins before. Does nothing if the cache file is missing. It uses googleMap directly, so the
     * map must already be ready. It hides the progress indicator first, because refresh() shows it.
     */
    public void parseScreenData() {

        BT_debugger.showIt(fragmentName + ": parseScreenData");

        BT_activity_main.hideProgress();

        if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {

            String screenData = BT_fileManager.readTextFileFromCache(saveAsFileName);
            JSONArray dataItems = null;
            // Cleared, with the pins, so repeat calls do not add duplicates.
            items.clear();
            markers.clear();
            markerIndexes.clear();
            googleMap.clear();


            try {

                // Content of ten characters or fewer is treated as empty; otherwise the array is
                // read from response.resultsData.embassies, and dataItems stays null if that key
                // is absent.
                if (screenData.length() > 10) {

                    JSONObject objRaw = new JSONObject(screenData);
                    JSONObject objResponse = objRaw.getJSONObject("response");
                    JSONObject objResultsData = objResponse.getJSONObject("resultsData");

                    if (objResultsData.has("embassies")) {

                        dataItems = objResultsData.getJSONArray("embassies");

                    }


                }

                if (items != null) {

                    // When dataItems was never set, this call throws into the catch below, and
                    // items stays empty, so no pins are drawn.
                    for (int i = 0; i < dataItems.length(); i++) {

                        JSONObject tmpJson = dataItems.getJSONObject(i);
                        BT_item tmpItem = new BT_item();


                        if (tmpJson.has("guid"))
                            tmpItem.setItemId(tmpJson.getString("guid"));

                        // Any entry with an itemType key is typed BT_webView, whatever the key's
                        // value.
                        if (tmpJson.has("itemType"))
                            tmpItem.setItemType("BT_webView");


                        // The whole entry is kept so that later steps can read latitude, longitude
                        // and city from it.
                        tmpItem.setJsonObject(tmpJson);


                        items.add(tmpItem);

                    }

                } else {

                    BT_debugger.showIt(fragmentName + ":parseScreenData NO ITEMS?");

                }


            } catch (Exception e) {

                // A failure partway through keeps the items read so far, and pins are still drawn
                // for them.
                BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());

            }


            BT_debugger.showIt(fragmentName + ":parseScreenData ITEMS " + items.size());

            for (int i = 0; i < items.size(); i++) {


                BT_item thisLocation = items.get(i);

                int pinGraphicResId = R.drawable.icon_embassy_map;

                String tmpLatitude = BT_strings.getJsonPropertyValue(thisLocation.getJsonObject(), "latitude", "");
                String tmpLongitude = BT_strings.getJsonPropertyValue(thisLocation.getJsonObject(), "longitude", "");

                // Coordinates of four characters or fewer are skipped: "12.5" gets no pin, while
                // "12.50" does.
                if (tmpLatitude.length() > 4 && tmpLongitude.length() > 4) {

                    MarkerOptions tmpMarkerOptions = new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(tmpLatitude), Double.parseDouble(tmpLongitude)))
                            .title(BT_strings.getJsonPropertyValue(thisLocation.getJsonObject(), "city", ""))
                            .snippet("U.S. Embassy")
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.fromResource(pinGraphicResId));

                    Marker tmpMarker = googleMap.addMarker(tmpMarkerOptions);
                    markers.add(tmpMarker);
                    // Stores the item's position i, not the marker count, so a tap still finds the
                    // right item when earlier items were skipped.
                    markerIndexes.put(tmpMarker.getId(), i);

                }

            }

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {

                    // Turns the tapped marker back into its position in items through the id
                    // recorded when the pin was added.
                    int markerIndex = markerIndexes.get(marker.getId());

                    BT_debugger.showIt(fragmentName + ":OnMarkerClickListener Marker Index: " + markerIndex);

                    handleMarkerClick(markerIndex);

                    // Returning true keeps the map from centering on the marker and showing its info window
                    return true;
                }
            });


            LatLng deviceLocation;

            // The device position is used when its latitude string is longer than one character;
            // otherwise a fixed point is the fallback.
            if (cici_appDelegate.rootApp.getRootDevice().getDeviceLatitude().length() > 1) {

                deviceLocation = new LatLng(Double.parseDouble(cici_appDelegate.rootApp.getRootDevice().getDeviceLatitude()),
                        Double.parseDouble(cici_appDelegate.rootApp.getRootDevice().getDeviceLongitude()));

            } else {

                deviceLocation = new LatLng(41.881832, -87.623177); // default to chicago

            }


            // Zoom level 4 shows a wide region around the chosen point, so nearby pins are visible
            // at once.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, 4));

        }

    }

    /**
     * Builds a dialog for items[markerIndex] titled with the item's city and showing the embassy
     * icon; a negative index leaves the title empty and the icon unset. OK only closes the dialog,
     * and More closes it and opens the details screen.
     */
    public void handleMarkerClick(final int markerIndex) {

        BT_debugger.showIt(fragmentName + ":handleMarkerClick");

        final AlertDialog myAlert;
        String title = "";
        String message = null;
        Drawable pinGraphic = null;

        BT_item tappedItem;

        if (markerIndex > -1) {

            tappedItem = items.get(markerIndex);
            title = "U.S Embassy " + BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "city", "");
            pinGraphic = getResources().getDrawable(R.drawable.icon_embassy);

        }


        boolean showDetailsButton = true;


        myAlert = new AlertDialog.Builder(getActivity()).create();
        myAlert.setTitle(title);
        myAlert.setMessage(message);
        myAlert.setIcon(pinGraphic);

        // With cancel off, the dialog can be closed only through its buttons.
        myAlert.setCancelable(false);

        myAlert.setButton2(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        myAlert.dismiss();

                    }
                });

        if (showDetailsButton) {

            myAlert.setButton(getString(R.string.more),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            myAlert.dismiss();

                            showDetailsScreen(markerIndex);

                        }
                    }
            );

        }

        myAlert.show();

    }


    /**
     * Opens a BT_webView given the tapped item as its screen data, with the item's city as title;
     * markerIndex must be a valid position in items.
     */
    public void showDetailsScreen(int markerIndex) {

        BT_debugger.showIt(fragmentName + ":showDetailsScreen");

        BT_item tappedItem = items.get(markerIndex);

        BT_webView theFrag = new BT_webView();
        theFrag.setScreenData(tappedItem);

        BT_activity_main.loadFragmentWithTitle(
                theFrag,
                BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "city", ""));

    }

    /**
     * Builds the request URL from app-wide values, shows the progress indicator and starts a
     * worker thread; parseScreenData hides the indicator again once the download is handled.
     */
    public void refresh() {

        String useURL = cici_appDelegate.appApiURL;
        useURL += "/?command=userGetAllEmbassies";
        useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
        useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
        // A new GUID is generated for each request.
        useURL += "&requestId=" + BT_strings.fnCreateGuid();
        useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
        useURL += "&deviceState=na";
        useURL += "&deviceId=" + cici_appDelegate.rootApp.getRootDevice().getDeviceId();
        useURL += "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();


        BT_activity_main.showProgress();

        downloadScreenDataWorker = new DownloadScreenDataWorker();
        downloadScreenDataWorker.setDownloadURL(useURL);
        downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
        downloadScreenDataWorker.setThreadRunning(true);
        downloadScreenDataWorker.start();


    }

    /**
     * Runs the download off the UI thread; the URL and file name must be set before start(),
     * because run() reads them.
     */
    public class DownloadScreenDataWorker extends Thread {

        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        public DownloadScreenDataWorker() {

        }

        void setThreadRunning(boolean bolRunning) {

            this.threadRunning = bolRunning;

        }

        void setDownloadURL(String theURL) {

            this.downloadURL = theURL;

        }

        void setSaveAsFileName(String theFileName) {

            this.saveAsFileName = theFileName;

        }

        public void run() {

            BT_debugger.showIt(fragmentName + ":downloading binary data from " + this.downloadURL + " Saving As: " + this.saveAsFileName);

            // call the downloader
            BT_downloader objDownloader = new BT_downloader(downloadURL);


            objDownloader.setSaveAsFileName(saveAsFileName);

            objDownloader.downloadTextData();
            setThreadRunning(false);

            // After request completes, notify the UI thread
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());

        }


    }


    // This is the Handler for this class
    Handler downloadScreenDataHandler = new Handler() {
        public void handleMessage(Message msg) {

            BT_debugger.showIt(fragmentName + ":handleMessage");

            // Hidden here as well, because parseScreenData, which also hides it, is skipped while
            // the map is not ready.
            BT_activity_main.hideProgress();
            // Without a ready map there is nowhere to put pins yet; onMapReady draws them.
            if (googleMap != null) parseScreenData();


        }
    };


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
