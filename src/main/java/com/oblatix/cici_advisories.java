/*
 * Shows a list of travel alerts fetched from an API and cached as a text file, and opens a detail
 * screen for the tapped alert. On resume the screen adds a refresh icon to the shared toolbar,
 * then either parses the cached file or, when there is none, calls refresh. refresh builds a
 * request URL and starts a worker thread that downloads the response into the cache file. The
 * worker then posts a message to a handler, which calls parseScreenData to read the file, rebuild
 * the item list and adapter, and wire up row taps. The items list and the adapter hold the same
 * BT_item objects in the same order, so a row position indexes both.
 */
package com.oblatix;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class cici_advisories extends BT_frag_base {
    private String fragmentName = "cici_advisories";
    public View thisScreensView;
    DownloadScreenDataWorker downloadScreenDataWorker;
    /**
     * Both parseScreenData and the download worker use this cache file name, so a finished
     * download is picked up by the next parse.
     */
    public String saveAsFileName = "cici_advisories.txt";
    /**
     * Parsed alerts in list order. The click handler looks up the tapped row here by position, so
     * this list must stay in step with the adapter's own copy.
     */
    ArrayList<BT_item> items = new ArrayList<BT_item>();
    ListView listView = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisScreensView = inflater.inflate(R.layout.cici_advisories, container, false);
        listView = (ListView) thisScreensView.findViewById(R.id.listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        return thisScreensView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        setHasOptionsMenu(true);
    }

    /**
     * Position of the row last tapped, or -1 for none. It survives re-parsing, so coming back from
     * the detail screen can scroll to the same row.
     */
    int selectedIndex = -1;

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");
        setHasOptionsMenu(true);
        String title = "Travel Advisories";
        BT_activity_main.toolbar.setTitle(title);
        ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
        imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgIcon.setImageResource(R.drawable.bt_refresh_white);
        // The info icon on the detail screen gets the same tag.
        imgIcon.setTag(101);
        imgIcon.setClickable(true);
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams((Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        layoutParams.setMargins(0, 0, 20, 0);
        BT_activity_main.toolbar.addView(imgIcon, layoutParams);
        // A file cached by an earlier download is shown at once, with no network call. Only a
        // missing file triggers a download, so newer data appears only after the refresh icon is
        // tapped.
        if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
            parseScreenData();
        } else {
            refresh();
        }
    }



    public void parseScreenData() {
        BT_debugger.showIt(fragmentName + ": parseScreenData");
        // Checked again because the handler calls this after every download attempt; if no file
        // was written, the list is left as it was.
        if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
            int i = 0;
            String screenData = BT_fileManager.readTextFileFromCache(saveAsFileName);
            JSONArray dataItems = null;
            // Clearing items and creating a new adapter at the same time keeps their positions
            // aligned. Without the clear, each refresh would append duplicate alerts.
            items.clear();
            itemAdapter = new ItemAdapter(getActivity());
            try {

                // A response of 10 characters or fewer skips JSON parsing and leaves dataItems
                // null, so the "NO ITEMS" branch runs.
                if (screenData.length() > 10) {
                    JSONObject jObject = new JSONObject(screenData);
                    // The expected shape is response.resultsData.travelAlerts[]. A missing
                    // response or resultsData throws, the catch below handles it, and the list
                    // stays empty.
                    JSONObject objResultsData = jObject.getJSONObject("response").getJSONObject("resultsData");

                    //Get the travelAlerts
                    if (objResultsData.has("travelAlerts")) {
                        dataItems = objResultsData.getJSONArray("travelAlerts");
                    }
                }
                if (dataItems != null) {
                    // Each alert is added to items and to the adapter in the same pass, so if an
                    // exception stops the loop partway, the rows already added stay in both lists.
                    for (i = 0; i < dataItems.length(); i++) {
                        JSONObject tmpJson = dataItems.getJSONObject(i);
                        BT_item tmpItem = new BT_item();

                        if (tmpJson.has("guid")) {
                            tmpItem.setItemId(tmpJson.getString("guid"));
                        }
                        if (tmpJson.has("itemType")) {
                            // Any alert that has an itemType key gets the fixed type
                            // "cici_advisory", whatever the key's value.
                            tmpItem.setItemType("cici_advisory");
                        }
                        // The whole JSON object is kept, so the row view and the detail screen can
                        // read title, pubDate and html from it later.
                        tmpItem.setJsonObject(tmpJson);
                        items.add(tmpItem);
                        itemAdapter.addItem(tmpItem);
                    }
                } else {
                    BT_debugger.showIt(fragmentName + ":parseScreenData NO ITEMS?");
                }
            } catch (Exception e) {
                BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
            }
            BT_debugger.showIt(fragmentName + ":parseScreenData ITEMS " + items.size());
            //What did they click on?
            AdapterView.OnItemClickListener clickHandler = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    String title = "";
                    String body = "";
                    selectedIndex = position;
                    BT_debugger.showIt(fragmentName + ":SELECTED: " + position);
                    if (position > -1) {
                        BT_item selData = items.get(position);
                        title = BT_strings.getJsonPropertyValue(selData.getJsonObject(), "title", "");
                        body = BT_strings.getJsonPropertyValue(selData.getJsonObject(), "pubDate", "");
                        BT_debugger.showIt(fragmentName + "OnItemClickListener");
                        // Gets the detail fragment by type and hands it the tapped item. The
                        // detail screen reads that item's JSON in its own onResume.
                        cici_advisory theFrag = (cici_advisory) BT_activity_main.fnGetFragmentWithType("cici_advisory");
                        theFrag.setScreenData(selData);
                        BT_activity_main.loadFragmentWithTitle(theFrag, title);

                    }
                }
            };
            listView.setAdapter(itemAdapter);
            listView.setOnItemClickListener(clickHandler);
            // Restores the last tapped row after the adapter is replaced. requestFocusFromTouch
            // lets setSelection take effect while the list is in touch mode.
            if (selectedIndex > -1 && listView != null && listView.getAdapter().getCount() >= selectedIndex) {
                listView.requestFocusFromTouch();
                listView.setSelection(selectedIndex);
            }
        }
    }

    ItemAdapter itemAdapter;

    /**
     * List adapter over its own copy of the alerts. Each row uses one item layout that shows the
     * alert's title and pubDate.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList<BT_item> mData = new ArrayList<BT_item>();
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
        private LayoutInflater mInflater;
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;

        public ItemAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final BT_item item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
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
            // A row's id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            // A recycled row keeps its ViewHolder in its view tag, so the child views are looked
            // up by id only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cici_advisory_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.txtSubtitle);
                holder.imgView = (ImageView) convertView.findViewById(R.id.imgArrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BT_item theItem = mData.get(position);
            try {
                // optString gives empty text for a missing key, so a row without a title or
                // pubDate shows blank text.
                holder.titleView.setText(theItem.getJsonObject().optString("title"));
                holder.subtitleView.setText(theItem.getJsonObject().optString("pubDate"));
            } catch (Exception e){

            }
            return convertView;
        }

        /**
         * Holds a row's child views, found once when the row is inflated.
         */
        public class ViewHolder {
            public ImageView imgView;
            public TextView titleView;
            public TextView subtitleView;
        }

    }

    /**
     * Builds a GET request from the API base URL with a command, the user, app, device and session
     * values, and a newly created guid as the request id. The user guid is sent twice, as uid and
     * as userGuid. It then shows the progress indicator, which the handler hides once the download
     * ends, and starts a new worker.
     */
    public void refresh() {
        String useURL = cici_appDelegate.appApiURL;
        useURL = useURL + "/?command=getAllTravelAlerts";
        useURL = useURL + "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
        useURL = useURL + "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
        useURL = useURL + "&requestId=" + BT_strings.fnCreateGuid();
        useURL = useURL + "&sessionToken=" + cici_appDelegate.appApiSessionToken;
        useURL = useURL + "&deviceState=na";
        useURL = useURL + "&deviceId=" + cici_appDelegate.rootApp.getRootDevice().getDeviceId();
        useURL = useURL + "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();

        BT_activity_main.showProgress();
        downloadScreenDataWorker = new DownloadScreenDataWorker();
        downloadScreenDataWorker.setDownloadURL(useURL);
        downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
        downloadScreenDataWorker.setThreadRunning(true);
        downloadScreenDataWorker.start();
    }


    /**
     * A Handler made with no arguments runs on the thread that created this fragment. Because of
     * that, parsing and adapter updates happen there and not on the worker thread.
     */
    Handler downloadScreenDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            //Respond to the download of data
            BT_debugger.showIt(fragmentName + ":handleMessage");
            BT_activity_main.hideProgress();
            // a screen left meanwhile shows the saved file when it opens again
            if (getActivity() != null) parseScreenData();
        }
    };

    /**
     * A new worker is made for each refresh and run once. It downloads into the cache and then
     * signals the handler.
     */
    public class DownloadScreenDataWorker extends Thread {
        /**
         * Set to true before start and back to false when the download returns.
         */
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning) {
            threadRunning = bolRunning;
        }

        void setDownloadURL(String theURL) {
            downloadURL = theURL;
        }

        void setSaveAsFileName(String theFileName) {
            saveAsFileName = theFileName;
        }

        public void run() {
            //Download the data to cache
            BT_debugger.showIt(fragmentName + ":downloading binary data from " + downloadURL + " Saving As: " + saveAsFileName);
            BT_downloader objDownloader = new BT_downloader(downloadURL);
            objDownloader.setSaveAsFileName(saveAsFileName);
            // Downloads the response and writes it to the named cache file. Once this returns, the
            // handler re-reads that file.
            objDownloader.downloadTextData();
            setThreadRunning(false);
            // The message carries no data; receiving it only tells the handler to hide progress
            // and re-parse the cache file.
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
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
