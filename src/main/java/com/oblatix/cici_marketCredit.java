/*
 * Shows the signed-in user's minute balance as a donut image with used and remaining counts, and
 * lists seven fixed minute bundles with their prices. Each resume rebuilds the bundle list. Three
 * parallel lists of ids, names and prices are combined into items that each carry a small JSON
 * object. Every item goes into both the items list and the adapter, so a row's position indexes
 * both. Tapping a row hands that item to the purchase screen as its screen data and remembers the
 * position, so the next rebuild can reselect it.
 */
package com.oblatix;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONObject;

public class cici_marketCredit extends BT_frag_base {

	private String fragmentName = "cici_marketCredit";

	public View thisScreensView;
	public ImageView viewStatsDonut;
	private TextView txtPercent;
	private TextView txtUsed;
	private TextView txtRemaining;
	public RelativeLayout viewStats;

	/**
	 * Parallel lists: entry i of each describes the same bundle, so they must always be filled
	 * together and in the same order.
	 */
	ArrayList<String> productIds = new ArrayList<String>();
	ArrayList<String> productNames = new ArrayList<String>();
	ArrayList<String> productPrices = new ArrayList<String>();

	/**
	 * Built in the same order as the adapter rows, so the click handler can look up the tapped
	 * item here by row position.
	 */
	ArrayList<BT_item> items = new ArrayList<BT_item>();

	ListView listView = null;

	/**
	 * Position of the last tapped row, or -1 when none has been tapped. It survives the rebuilds
	 * in parseScreenData, so the list can reselect that row.
	 */
	int selectedIndex = -1;

	private ItemAdapter itemAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.thisScreensView = inflater.inflate(R.layout.cici_market_credit, container, false);

		// STATS BOX
		viewStatsDonut = (ImageView) this.thisScreensView.findViewById(R.id.viewStatsDonut);
		txtPercent = (TextView) this.thisScreensView.findViewById(R.id.viewStatsTxtPercent);
		txtUsed = (TextView) this.thisScreensView.findViewById(R.id.viewStatsTxtUsed);
		txtRemaining = (TextView) this.thisScreensView.findViewById(R.id.viewStatsTxtRemaining);

		// SCREEN ITEMS
		this.listView = (ListView) this.thisScreensView.findViewById(R.id.listView);
		this.listView.setVerticalScrollBarEnabled(false);
		this.listView.setHorizontalScrollBarEnabled(false);

		// The stats views are filled only for a logged-in user; otherwise they keep whatever the
		// layout defines.
		if (cici_appDelegate.rootApp.getRootUser().getIsLoggedIn()) {
			// Defaults for a user with no available minutes: the label reads 0% and the smallest
			// donut image is shown.
			String percAvailableInfo = "0%";
			String imgName = "perc_5.png";

			// Both minute counts are strings that must hold integers, because parseInt throws on
			// anything else. Any available minutes with none used shows the full donut at 100%.
			if(Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0) {
				percAvailableInfo = "100%";
				imgName = "perc_100.png";
			}

			if(Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0 && Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) > 0) {
				// The integer division happens before the conversion to float, so the share is
				// truncated. For example, 7 used of 30 available gives 700 / 30 = 23, which lands
				// in the 20 bucket below. If used exceeds available, the result is above 100 and
				// lands in the top bucket.
				float percUsed = (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) * 100) / Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail());
				// Buckets step by five: a share above a bucket's lower bound picks that image and
				// label. For example, 57 is above 54, so it shows perc_55 and 55%. Anything 9 or
				// under shows 5%. The label therefore reports this rounded share of minutes used.
				if(percUsed > 99) { imgName = "perc_100.png"; percAvailableInfo = "100%"; }
				else if(percUsed > 94) { imgName = "perc_95.png"; percAvailableInfo = "95%"; }
				else if(percUsed > 89) { imgName = "perc_90.png"; percAvailableInfo = "90%"; }
				else if(percUsed > 84) { imgName = "perc_85.png"; percAvailableInfo = "85%"; }
				else if(percUsed > 79) { imgName = "perc_80.png"; percAvailableInfo = "80%"; }
				else if(percUsed > 74) { imgName = "perc_75.png"; percAvailableInfo = "75%"; }
                else if(percUsed > 69) { imgName = "perc_70.png"; percAvailableInfo = "70%"; }
                else if(percUsed > 64) { imgName = "perc_65.png"; percAvailableInfo = "65%"; }
				else if(percUsed > 59) { imgName = "perc_60.png"; percAvailableInfo = "60%"; }
				else if(percUsed > 54) { imgName = "perc_55.png"; percAvailableInfo = "55%"; }
				else if(percUsed > 49) { imgName = "perc_50.png"; percAvailableInfo = "50%"; }
				else if(percUsed > 44) { imgName = "perc_45.png"; percAvailableInfo = "45%"; }
				else if(percUsed > 39) { imgName = "perc_40.png"; percAvailableInfo = "40%"; }
				else if(percUsed > 34) { imgName = "perc_35.png"; percAvailableInfo = "35%"; }
				else if(percUsed > 29) { imgName = "perc_30.png"; percAvailableInfo = "30%"; }
				else if(percUsed > 24) { imgName = "perc_25.png"; percAvailableInfo = "25%"; }
				else if(percUsed > 19) { imgName = "perc_20.png"; percAvailableInfo = "20%"; }
				else if(percUsed > 14) { imgName = "perc_15.png"; percAvailableInfo = "15%"; }
				else if(percUsed > 9) { imgName = "perc_10.png"; percAvailableInfo = "10%"; }
				else { imgName = "perc_5.png"; percAvailableInfo = "5%"; }
			}

			// The chosen file name is resolved through BT_fileManager, so every perc_ name picked
			// above has to be available to it.
			viewStatsDonut.setImageDrawable(BT_fileManager.getDrawableByName(imgName));
			txtPercent.setText(percAvailableInfo);
			// The counts are shown as the raw strings, not as the parsed numbers.
			txtUsed.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed() + " Minutes Used");
			txtRemaining.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail() + " Minutes Remaining");
		}

		return this.thisScreensView;
	}

	@Override
	public void onStart() {
		super.onStart();
		BT_debugger.showIt( this.fragmentName + ":onStart");
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		BT_debugger.showIt( this.fragmentName + ":onResume");
		setHasOptionsMenu(true);

		String title = "Add Credit";
		// The toolbar is reached through a static field on the main activity and is shared, so
		// each screen resets the title when it comes back to the front.
		BT_activity_main.toolbar.setTitle(title);

		// Runs on every resume, including the return from the purchase screen, which is why
		// parseScreenData starts by clearing its lists.
		this.parseScreenData();
	}

	public void parseScreenData() {

		BT_debugger.showIt(this.fragmentName + ": parseScreenData");

		// CLEAR DATA
		this.items.clear();
		// Without these clears, each resume would append another seven bundles and break the
		// mapping from row position to item.
		this.productIds.clear();
		this.productNames.clear();
		this.productPrices.clear();

		// LOCAL DATA
		this.productIds.add("bundle3");
		this.productNames.add("3 Minute Bundle");
		this.productPrices.add("9.99");

		this.productIds.add("bundle5");
		this.productNames.add("5 Minute Bundle");
		this.productPrices.add("14.99");

		this.productIds.add("bundle10");
		this.productNames.add("10 Minute Bundle");
		this.productPrices.add("29.99");

		this.productIds.add("bundle25");
		this.productNames.add("25 Minute Bundle");
		this.productPrices.add("74.99");

		this.productIds.add("bundle50");
		this.productNames.add("50 Minute Bundle");
		this.productPrices.add("149.99");

		this.productIds.add("bundle75");
		this.productNames.add("75 Minute Bundle");
		this.productPrices.add("229.99");

		this.productIds.add("bundle100");
		this.productNames.add("100 Minute Bundle");
		this.productPrices.add("299.99");

		// A fresh adapter is made on each pass, so rows from a previous pass are not carried over.
		itemAdapter = new ItemAdapter(this.getActivity());

		for (int i = 0; i < this.productIds.size(); i++) {

			BT_item tmpItem = new BT_item();
			tmpItem.setItemId(this.productIds.get(i));
			tmpItem.setItemType("bundle");

			try {
				// The JSON is assembled by concatenation and parses only because the fixed names
				// and prices contain no quotes or backslashes. A parse failure is swallowed and
				// leaves the item without a JSON object.
				String json = "{\"price\":\"" + this.productPrices.get(i) + "\", \"title\":\"" + this.productNames.get(i) + "\"}";
				JSONObject obj = new JSONObject(json);
				tmpItem.setJsonObject(obj);
			} catch (Exception e) {}

			this.items.add(tmpItem);
			// The same item goes into both collections in the same order, which keeps their
			// positions aligned.
			itemAdapter.addItem(tmpItem);
		}

		AdapterView.OnItemClickListener clickHandler = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// Recorded before navigating, so the rebuild after returning can reselect this
				// row.
				selectedIndex = position;
				BT_debugger.showIt(fragmentName + ":SELECTED: " + position);

				if(position > -1) {
					BT_item selData = items.get(position);
					String price = BT_strings.getJsonPropertyValue(selData.getJsonObject(), "price", "");
					String title = BT_strings.getJsonPropertyValue(selData.getJsonObject(), "title", "");

					cici_marketPurchase theFrag = new cici_marketPurchase();
					// The purchase screen reads title and price from this item's JSON to fill its
					// product text and its button.
					theFrag.setScreenData(selData);

					BT_activity_main.loadFragmentWithTitle(theFrag,"In App Purchase");
				}
			}
		};

		listView.setAdapter(itemAdapter);
		listView.setOnItemClickListener(clickHandler);

		/* RESTORE CURRENT POSITION */
		if (this.selectedIndex > -1 && this.listView != null && this.listView.getAdapter().getCount() >= this.selectedIndex) {
	        listView.requestFocusFromTouch();
	        listView.setSelection(this.selectedIndex);
		}
	}

	//#############################
	//### CUSTOM LISTVIEW BIND
	//#############################

	class ItemAdapter extends BaseAdapter {

	    private ArrayList<BT_item> mData = new ArrayList<BT_item>();
	    /**
	     * Nothing is ever added to this set, so getItemViewType returns TYPE_ITEM for every row,
	     * matching the single type reported by getViewTypeCount.
	     */
	    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	    private LayoutInflater mInflater;

	    private static final int TYPE_ITEM = 0;
	    private static final int TYPE_SEPARATOR = 1;

	    public ItemAdapter(Context context) {
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public void addItem(final BT_item item) {
	        mData.add(item);
	        // Tells the attached list to redraw with the new row count.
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
	        // The row id is just the position, so ids are not stable across rebuilds.
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        final int type = getItemViewType(position);

	        ViewHolder holder = null;
	        // A row is inflated only when the list has no recycled view to offer. The ViewHolder
	        // stored as the tag lets reused rows skip the findViewById calls.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = this.mInflater.inflate(R.layout.cici_market_credit_item, null);

	            holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
	            holder.subtitleView = (TextView) convertView.findViewById(R.id.txtSubtitle);

	            holder.imgView = (ImageView) convertView.findViewById(R.id.imgArrow);

	            convertView.setTag(holder);

	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }

	        BT_item theItem = mData.get(position);

	        try {
	        	// The title view shows the price and the subtitle view shows the bundle name. If
	        	// the JSON is missing, the exception is swallowed, so a recycled row keeps its
	        	// previous text.
	        	holder.titleView.setText(theItem.getJsonObject().getString("price"));
	        	holder.subtitleView.setText(theItem.getJsonObject().getString("title"));
	        } catch (Exception e) {}

	        return convertView;
	    }

	    public class ViewHolder
	    {
	        public TextView titleView;
	        public TextView subtitleView;
	        public ImageView imgView;
	    }

	}

	/**
	 * Both menu callbacks only log and then defer to the base class.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		BT_debugger.showIt( this.fragmentName +":onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BT_debugger.showIt( this.fragmentName +":onOptionsItemSelected: " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}
}
