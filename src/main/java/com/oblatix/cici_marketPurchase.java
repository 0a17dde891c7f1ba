/*
 * Confirmation screen for one minute bundle: it shows the bundle title and price taken from the
 * screen data passed in by the credit list. Purchase shows the main activity's progress indicator
 * and starts a countdown on a Handler. When the countdown runs out, the progress is hidden, a
 * purchase-failed alert appears and the screen pops itself off the back stack. Cancel pops the
 * screen straight away.
 */
package com.oblatix;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class cici_marketPurchase extends BT_frag_base {

	private String fragmentName = "cici_marketPurchase";

	public static String apiCommand = "";
	public static String apiResults = "";
	public static String useURL = "";

	public View thisScreensView;
	public LinearLayout layoutEntry;
	public TextView txtProductInfo;
	public Button btnSubmit;
	public Button btnCancel;

	/**
	 * Countdown used by timerRunnable and never reset. Starting at 3, ticks at 0, 1, 2 and 3
	 * seconds take it to 2, 1, 0 and -1, so the failure path runs about three seconds after the
	 * tap.
	 */
	int alertSecs = 3;
	Handler timerHandler = new Handler();
	  Runnable timerRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	alertSecs--;
	        if(alertSecs >= 0) {
	        	timerHandler.postDelayed(this, 1000);
	        } else {
	        	BT_activity_main activity = (BT_activity_main) getActivity();
	        	BT_activity_main.hideProgress();
	        	showAlert("Purchase Failed", "You were not charged by Sample Translation Co.\nThere was a problem using the Google Play In-App Billing system.");
				// Removes this screen synchronously after the alert is shown, returning to the
				// previous screen.
				getActivity().getSupportFragmentManager().popBackStackImmediate();
	        }
	    }
	  };


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.thisScreensView = inflater.inflate(R.layout.cici_market_purchase, container, false);

		this.layoutEntry = (LinearLayout) this.thisScreensView.findViewById(R.id.layoutEntry);
		this.txtProductInfo = (TextView) this.thisScreensView.findViewById(R.id.txtProductInfo);

		this.btnSubmit = (Button) this.thisScreensView.findViewById(R.id.btnSubmit);
		this.btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {fnSubmit();}
		});

		this.btnCancel = (Button) this.thisScreensView.findViewById(R.id.btnCancel);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {fnCancel();}
		});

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

		String title = "In App Purchase";
		BT_activity_main.toolbar.setTitle(title);

		// A new icon view is created and added to the shared toolbar on every resume. Tapping it
		// opens the info screen through the main activity.
		ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
		imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imgIcon.setImageResource(R.drawable.cici_info);
		imgIcon.setTag(101);
		imgIcon.setClickable(true);
		imgIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BT_activity_main activity = (BT_activity_main) getActivity();
				BT_activity_main.showInfoScreen();
			}
		});

		// Places the icon at the toolbar's right edge, vertically centered, with a 20 pixel right
		// margin.
		final Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		layoutParams.setMargins(0, 0, 20, 0);
		BT_activity_main.toolbar.addView(imgIcon, layoutParams);

		try {
			// If screenData, its JSON, or its title or price is missing, the exception is
			// swallowed and the layout's default texts remain.
			this.txtProductInfo.setText(this.screenData.getJsonObject().getString("title"));
			this.btnSubmit.setText("Purchase for $" + this.screenData.getJsonObject().getString("price"));
		} catch (Exception e) {}
	}

	//#################################
	//### COMMON FUNCTIONS
	//#################################

	public void fnSubmit()  {
		BT_debugger.showIt( this.fragmentName +":fnSubmit");
		boolean pass = true;
		String message = "";

		if(pass) {

			BT_activity_main activity = (BT_activity_main) getActivity();
			// The progress indicator stays visible until timerRunnable reaches its failure path.
			BT_activity_main.showProgress();

			/* SIMULATE BILLING DELAY WITH A TIMER */
			this.timerHandler.postDelayed(timerRunnable, 0);

		} else {
			this.showAlert("Opps, we need more info", message);
		}
	}

	public void fnCancel()  {
		BT_debugger.showIt( this.fragmentName +":fnCancel");
		// Pops this fragment at once, without starting the countdown.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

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
