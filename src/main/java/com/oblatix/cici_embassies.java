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

// ==================================================================
// EMBASSY LOCATOR
// ==================================================================
public class cici_embassies extends BT_frag_base {

    //=============================
    // properties
    //=============================
    private String fragmentName = "cici_embassies";
    public View thisScreensView;
    /**
     * Cache file shared by refresh, which writes it, and parseScreenData, which reads it.
     */
    public String saveAsFileName = "embassies.txt";
    private ItemAdapter itemAdapter;
    /**
     * Kept in the same order as the adapter's rows, so a clicked row position indexes this list
     * directly.
     */
    ArrayList<BT_item> items = new ArrayList<BT_item>();
    ListView listView = null;
    /**
     * -1 means nothing is selected. Kept across reparses so the list can scroll back to the last
     * tapped row.
     */
    int selectedIndex = -1;
    DownloadScreenDataWorker downloadScreenDataWorker;


    //===============================================================================================
    // This method runs when the fragment is created
    //===============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for the fragment
        this.thisScreensView = inflater.inflate(R.layout.cici_embassies, container, false);

        //setup listview and data adapter
        listView = (ListView)this.thisScreensView.findViewById(R.id.listView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);

        //Return the view
        return this.thisScreensView;
    }


    //===============================================================================================
    // This method runs when the fragment is started
    //===============================================================================================
    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        // Tell the app that we want to have an options menu
        setHasOptionsMenu(true);
    }


    //===============================================================================================
    // This method runs when the fragment is resumed
    //===============================================================================================
    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");

        //enable the options menu
        setHasOptionsMenu(true);

        //update screen title
        String title = "U.S. Embassies";
        // Set on every resume, because other screens share the toolbar and change the title.
        BT_activity_main.toolbar.setTitle(title);

        //add any custom buttons to toolbar
        ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
        imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgIcon.setImageResource(R.drawable.bt_refresh_white);
        // Tag 101 marks this added refresh icon on the shared toolbar. Every resume adds another
        // ImageView with this tag.
        imgIcon.setTag(101);
        imgIcon.setClickable(true);
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            } //end on click
        });
        // Placed at the right end of the toolbar, 20 px from the edge.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.setMargins(0, 0, 20, 0);
        BT_activity_main.toolbar.addView(imgIcon, layoutParams);

        //display cached screen data if available
        if (BT_fileManager.doesCachedFileExist(this.saveAsFileName)) {
            //display the parsed data - don't refresh on every resume
            parseScreenData();
        } else {
            //need to hit up the API with a refresh
            refresh();
        }


    }



    //==============================================================================================
    //  DOWNLOAD RESULT HANDLER
    //==============================================================================================
    // Handle resulting message here
    Handler downloadScreenDataHandler = new Handler() {
        // Runs on the thread that created the handler, the UI thread, so the list can be rebuilt
        // here after the worker thread finishes.
        public void handleMessage(Message msg) {
            BT_debugger.showIt(fragmentName + ":handleMessage");
            // Hidden before parsing, so the spinner clears even if parsing finds nothing.
            BT_activity_main.hideProgress();
            // A screen left meanwhile shows the saved file when it opens again.
            if (getActivity() != null) parseScreenData();
        }
    }; //end handler for screen data




    //==============================================================================================
    //  PARSE SCREEN DATA FOR VISIBLE SCREEN
    //==============================================================================================
    public void parseScreenData(){
        BT_debugger.showIt(fragmentName + ": parseScreenData");
        // If the download saved no file, nothing is rebuilt and the current list stays.
        if (BT_fileManager.doesCachedFileExist(this.saveAsFileName)) {
            //get saved data
            String screenData = BT_fileManager.readTextFileFromCache(this.saveAsFileName);
            JSONArray dataItems = null;

            //clear existing data for listview
            this.items.clear();
            // A new adapter each time, so a reparse replaces rows instead of adding them on top of
            // the old ones.
            itemAdapter = new ItemAdapter(getActivity());
            try {
                // Content of 10 characters or fewer is treated as no data. dataItems stays null,
                // and the list becomes empty.
                if (screenData.length() > 10) {
                    //get resultsData from JSONObject
                    JSONObject objResultsData = new JSONObject(screenData).getJSONObject("response").getJSONObject("resultsData");

                    //set dataItems as embassies from screen data
                    if (objResultsData.has("embassies")) {
                        // The expected shape is response.resultsData.embassies as an array. A
                        // missing response or resultsData object throws, and only the log records
                        // it.
                        dataItems = objResultsData.getJSONArray("embassies");
                    }
                }

                //got collection of items to process...
                if (dataItems != null) {
                    //loop through each embassy to add to listview and itemAdapter
                    for (int i = 0; i < dataItems.length(); i++) {

                        //get current item as JSON object
                        JSONObject tmpJson = dataItems.getJSONObject(i);

                        //create temp item
                        BT_item tmpItem = new BT_item();
                        //set values
                        if (tmpJson.has("guid")) {
                            // Items without "guid" keep whatever default id BT_item sets.
                            tmpItem.setItemId(tmpJson.getString("guid"));
                        }
                        if (tmpJson.has("itemType")) {
                            // The type is always set to the fixed "cici_embassy", and only when
                            // the JSON has any "itemType". The JSON value itself is not used.
                            tmpItem.setItemType("cici_embassy");
                        }
                        //add entire JSON object so we can have the screen config data
                        tmpItem.setJsonObject(tmpJson);

                        //add new item to collection and adapter
                        this.items.add(tmpItem);
                        // items and the adapter get the same entry in the same step, so they keep
                        // the same indexes.
                        this.itemAdapter.addItem(tmpItem);
                    } //end loop through json items
                } else {
                    BT_debugger.showIt(fragmentName + ":parseScreenData NO ITEMS?");
                }

            } catch(Exception e) {
                // An error partway through keeps the rows added before it. The adapter and click
                // handler are still attached below.
                BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
            }

            BT_debugger.showIt(fragmentName + ":parseScreenData ITEMS " + this.items.size());
            AdapterView.OnItemClickListener clickHandler = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    selectedIndex = position;
                    BT_debugger.showIt(fragmentName + ":SELECTED: " + position);

                    // Positions from the list are never negative. The check only guards against a
                    // negative value being passed in.
                    if (position > -1) {
                        //lookup item
                        BT_item selData = items.get(position);

                        //get title and other parts of json data
                        String title = BT_strings.getJsonPropertyValue(selData.getJsonObject(), "city", "");

                        //load web view
                        BT_debugger.showIt(fragmentName + "OnItemClickListener");
                        BT_webView theFrag = new BT_webView();
                        theFrag.setScreenData(selData);
                        // The whole embassy JSON is handed to the web view screen as its screen
                        // data. The city becomes its title, or "" if missing.
                        BT_activity_main.loadFragmentWithTitle(theFrag, title);
                   }
                }
            };
            this.listView.setAdapter(itemAdapter);
            this.listView.setOnItemClickListener(clickHandler);

            //get focus back to correct index
            if ((selectedIndex > -1) && (listView != null) && (listView.getAdapter().getCount() >= selectedIndex)) {
                listView.requestFocusFromTouch();
                listView.setSelection(selectedIndex);
            }
        }
    }


    //===============================================================================================
    // This method downloads the screens data asyncronously
    //===============================================================================================
    public void refresh()
    {
        //calling api with an API hit
        String useURL = cici_appDelegate.appApiURL;
        // Each parameter is added as is, with no URL encoding, so the ids and token must already
        // be URL-safe.
        useURL += "/?command=userGetAllEmbassies";
        useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
        useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
        // A new GUID on every refresh gives each request its own id.
        useURL += "&requestId=" + BT_strings.fnCreateGuid();
        useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
        useURL += "&deviceState=na";
        useURL += "&deviceId=" + cici_appDelegate.rootApp.getRootDevice().getDeviceId();
        useURL += "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();

        BT_activity_main.showProgress();

        //new handler will cause the results to be parsed into the screen below
        downloadScreenDataWorker = new DownloadScreenDataWorker();
        downloadScreenDataWorker.setDownloadURL(useURL);
        downloadScreenDataWorker.setSaveAsFileName(this.saveAsFileName);
        // The flag is set before start so the worker shows as running from launch until its run
        // method clears it.
        downloadScreenDataWorker.setThreadRunning(true);
        // A new thread every time. Tapping refresh twice runs two downloads that write the same
        // cache file.
        downloadScreenDataWorker.start();

    }

    public class DownloadScreenDataWorker extends Thread  {
        //this thread downloads app json data asyncronously
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning) {
            this.threadRunning = bolRunning;
        }

        void setDownloadURL(String theURL) {
            this.downloadURL = theURL;
        }

        void setSaveAsFileName(String theFileName) {
            this.saveAsFileName = theFileName;
        }

        @Override
        public void run() {
            BT_debugger.showIt(fragmentName + ":downloading binary data Saving As: " + saveAsFileName);
            BT_downloader objDownloader = new BT_downloader(this.downloadURL);
            objDownloader.setSaveAsFileName(this.saveAsFileName);
            objDownloader.downloadTextData();
            setThreadRunning(false);
            // The message is sent whether or not the download worked. The handler then parses
            // whatever the cache file holds.
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
    }


    //===============================================================================================
    // This method is called when the options menu is created
    //===============================================================================================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }


    //===============================================================================================
    // This method is called when a menu item is pressed
    //===============================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }



    //==========================
    //INNER CLASS USED TO DISPLAY ITEMS IN SCREEN SECTION AS A LISTVIEW
    //==========================
    class ItemAdapter extends BaseAdapter {

        //============
        //properties
        //============
        private ArrayList<BT_item> mData = new ArrayList<BT_item>();
        /**
         * Never filled here, so getItemViewType always returns TYPE_ITEM. That matches the single
         * view type that getViewTypeCount reports.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
        private LayoutInflater mInflater;

        //views in item layout
        public class ViewHolder
        {
            public TextView titleView;
            public TextView subtitleView;
            public ImageView imgView;
        }

        //item types
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;

        //=========================================================
        // Constructor - set inflator
        //=========================================================
        public ItemAdapter(Context context) {
            this.mInflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        //=========================================================
        // add item to listview data and notify listview change
        //=========================================================
        public void addItem(final BT_item item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        //=========================================================
        // get the type of list item to inflate
        //=========================================================
        @Override
        public int getItemViewType(int position) {
            return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        //=========================================================
        // get count of view types
        //=========================================================
        @Override
        public int getViewTypeCount() {
            // Must stay greater than every value getItemViewType returns. TYPE_SEPARATOR would
            // break this if sectionHeader were ever filled.
            return 1;
        }

        //=========================================================
        // get count of items
        //=========================================================
        @Override
        public int getCount() {
            return mData.size();
        }

        //=========================================================
        // get item at index
        //=========================================================
        @Override
        public BT_item getItem(int position) {
            return mData.get(position);
        }

        //=========================================================
        // get id of item at index
        //=========================================================
        @Override
        public long getItemId(int position) {
            // The row position is used as the id. The click handler uses position, not id.
            return position;
        }

        //=========================================================
        // get the view to display for the list item at the index
        //=========================================================
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with no parent, so the item layout's own root layout params are not
                // applied.
                convertView = mInflater.inflate(R.layout.cici_embassy_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.txtSubtitle);
                holder.imgView = (ImageView)convertView.findViewById(R.id.imgArrow);
                convertView.setTag(holder);
            } else {
                // Recycled rows reuse the ViewHolder from their tag, so findViewById is not called
                // again.
                holder = (ViewHolder)convertView.getTag();
            }

            //get the bound local list item
            BT_item theItem = mData.get(position);

            //set display data
            try {
                // Every row has the same fixed title. Only the subtitle, the city, changes from
                // row to row.
                holder.titleView.setText("U.S. Embassy");
                // A missing "city" shows as empty, so a recycled row never keeps the city of the
                // item it showed before.
                holder.subtitleView.setText(theItem.getJsonObject().optString("city"));
            } catch (Exception e) {
            }

            return convertView;
        }
    }


}
