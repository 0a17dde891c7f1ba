/*
 * Serves as the app's dashboard screen. onCreateView inflates the layout and wires every tap to
 * open another screen through BT_activity_main's static helpers. Language icons and labels all go
 * through callWithLanguage, which picks a dial number from cici_appDelegate's static fields and
 * passes a hand-built BT_item to a new cici_call screen. Each onResume resets the shared toolbar,
 * fills the usage donut from the root user's minute counts, and may start location updates, so the
 * stats views must already be bound by onCreateView.
 */
package com.oblatix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The refresh hook inherited from BT_frag_base only logs here; the screen's data is recomputed in
 * onResume instead.
 */
public class cici_welcome extends BT_frag_base {
	
	/**
	 * Used as the prefix of every debug line this class writes.
	 */
	private String fragmentName = "cici_welcome";
	public Button btnEmergency;
	public Button btnCall;
	public ImageButton btnSpanish;
	public TextView lblSpanish;
	public ImageButton btnMandarin;
	public TextView lblMandarin;
	public ImageButton btnVietnamese;
	public TextView lblVietnamese;
	public ImageButton btnSomali;
	public TextView lblSomali;
	public ImageButton btnKorean;
	public TextView lblKorean;
	public ImageButton btnRussian;
	public TextView lblRussian;
	public ImageButton btnJapanese;
	public TextView lblJapanese;
	public ImageButton btnArabic;
	public TextView lblArabic;
	public TextView txtMoreLanguages;
	
	/**
	 * The donut and the three stats text views are bound in onCreateView but only filled in
	 * onResume, and only when the user is logged in.
	 */
	public RelativeLayout viewStats;
	public ImageView viewStatsDonut;
	private TextView txtPercent;
	private TextView txtUsed;
	private TextView txtRemaining;
	
	@Override
	public void dataWasRefreshedInParentActivity() {
		BT_debugger.showIt(fragmentName + ": dataWasRefreshedInParentActivity");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		BT_debugger.showIt(fragmentName + ":onCreateView");
		// Inflate the layout for this fragment
		View thisScreensView =  inflater.inflate(R.layout.cici_welcome, container, false);
		
		// Get a reference to this layout template
		RelativeLayout contentView = (RelativeLayout) thisScreensView.findViewById(R.id.contentView);
		
		// #########	EMERGENCY CALL BUTTON 	  ###################//
		btnEmergency = (Button) thisScreensView.findViewById(R.id.btnEmergency);
		// Emergency is opened by type lookup through fnGetFragmentWithType, unlike the call
		// buttons, which build their own cici_call screen.
		btnEmergency.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Fragment frag = BT_activity_main.fnGetFragmentWithType("cici_emergency");
				BT_activity_main.loadFragmentWithTitle(frag, "Emergency");
			}
		});
		// #########	CALL BUTTON 	  ###################//
		btnCall = (Button) thisScreensView.findViewById(R.id.btnCall);
		btnCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds the same item shape as callWithLanguage, but with "All Languages" and
				// callNumberOther, the number callWithLanguage falls back to for unmatched
				// languages.
				BT_item tmpItem = new BT_item();
				tmpItem.setItemId("na");
				tmpItem.setItemType("cici_call");
				try{
					// The JSON is built by string concatenation, so a quote or backslash in the
					// number makes the parse throw. The catch only logs, and the call screen still
					// opens without this JSON set on the item.
					String json = "{\"screenTitle\":\"Call Interpreter\", \"language\":\"All Languages\", \"dialNumber\":\"" + cici_appDelegate.callNumberOther + "\"}";
					JSONObject obj = new JSONObject(json);
					tmpItem.setJsonObject(obj);
				} catch (Exception e) {
					BT_debugger.showIt(fragmentName + " Lanuage EXCEPTION: " +e.toString());
				}
				// setScreenData runs before loadFragmentWithTitle so the call screen has its item
				// by the time it is shown.
				cici_call theFrag = new cici_call();
				theFrag.setScreenData(tmpItem);
				BT_activity_main.loadFragmentWithTitle(theFrag , "Call Interpreter");
			}
		});
		// #########	SPANISH LANGUAGE BUTTON 	  ###################//
		btnSpanish = (ImageButton) thisScreensView.findViewById(R.id.btnSpanish);
		// Each language has an icon and a text label, and both get a listener with the same name
		// string, so tapping either one places the same call.
		btnSpanish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Spanish");
			}
		});
		lblSpanish = (TextView) thisScreensView.findViewById(R.id.lblSpanish);
		lblSpanish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Spanish");
			}
		});
		// #########	Madarin LANGUAGE BUTTON 	  ###################//
		btnMandarin = (ImageButton) thisScreensView.findViewById(R.id.btnMandarin);
		btnMandarin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Mandarin");
			}
		});
		lblMandarin = (TextView) thisScreensView.findViewById(R.id.lblMandarin);
		lblMandarin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Mandarin");
			}
		});
		// #########	Vietnamese LANGUAGE BUTTON 	  ###################//
		btnVietnamese = (ImageButton) thisScreensView.findViewById(R.id.btnVietnamese);
		btnVietnamese.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Vietnamese");
			}
		});
		lblVietnamese = (TextView) thisScreensView.findViewById(R.id.lblVietnamese);
		lblVietnamese.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Vietnamese");
			}
		});
		// #########	Somali LANGUAGE BUTTON 	  ###################//
		btnSomali = (ImageButton) thisScreensView.findViewById(R.id.btnSomali);
		btnSomali.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Somali");
			}
		});
		lblSomali = (TextView) thisScreensView.findViewById(R.id.lblSomali);
		lblSomali.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Somali");
			}
		});
		// #########	Korean LANGUAGE BUTTON 	  ###################//
		btnKorean = (ImageButton) thisScreensView.findViewById(R.id.btnKorean);
		btnKorean.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Korean");
			}
		});
		lblKorean = (TextView) thisScreensView.findViewById(R.id.lblKorean);
		lblKorean.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Korean");
			}
		});
		// #########	Russian LANGUAGE BUTTON 	  ###################//
		btnRussian = (ImageButton) thisScreensView.findViewById(R.id.btnRussian);
		btnRussian.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Russian");
			}
		});
		lblRussian = (TextView) thisScreensView.findViewById(R.id.lblRussian);
		lblRussian.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Russian");
			}
		});
		// #########	Japanese LANGUAGE BUTTON 	  ###################//
		btnJapanese = (ImageButton) thisScreensView.findViewById(R.id.btnJapanese);
		btnJapanese.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Japanese");
			}
		});
		lblJapanese = (TextView) thisScreensView.findViewById(R.id.lblJapanese);
		lblJapanese.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Japanese");
			}
		});
		// #########	Arabic LANGUAGE BUTTON 	  ###################//
		btnArabic = (ImageButton) thisScreensView.findViewById(R.id.btnArabic);
		btnArabic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Arabic");
			}
		});
		lblArabic = (TextView) thisScreensView.findViewById(R.id.lblArabic);
		lblArabic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callWithLanguage("Arabic");
			}
		});

		
		// #########	MORE LANGUAGES LINK 	  ###################//
		txtMoreLanguages = (TextView) thisScreensView.findViewById(R.id.txtMoreLanguages);
		// Opens the interpreter list, which is used for languages that have no button on this
		// screen.
		txtMoreLanguages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Fragment frag = BT_activity_main.fnGetFragmentWithType("cici_interpreters");
				BT_activity_main.loadFragmentWithTitle(frag, "Find Interpreters");
			}
		});
		
		// #########	VIEW STATS 	  ###################//
		// Assign all the varaibles for the stats
		viewStatsDonut = (ImageView) thisScreensView.findViewById(R.id.viewStatsDonut);
		txtPercent = (TextView) thisScreensView.findViewById(R.id.viewStatsTxtPercent);
		txtUsed = (TextView) thisScreensView.findViewById(R.id.viewStatsTxtUsed);
		txtRemaining = (TextView) thisScreensView.findViewById(R.id.viewStatsTxtRemaining);
		viewStats = (RelativeLayout) thisScreensView.findViewById(R.id.viewStats);
		// Tapping anywhere in the stats area opens the credit purchase screen.
		viewStats.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BT_activity_main.loadFragmentWithTitle(BT_activity_main.fnGetFragmentWithType("cici_marketCredit") , "Add Credit");
			}
		});
		// #########	END STATS  VIEW 	  ###################//

		// TELL APPLICATION WHAT LAYOUT FOLDER IS BEING USED BASED ON THE DEVICES DENSITY
		String layoutFolderTag = contentView.getTag().toString();
		// Assumes the host activity is always BT_activity_main; any other host makes this cast
		// throw.
		BT_activity_main mainApp = (BT_activity_main) getActivity();
		// Writes build version and layout folder into the main activity's version label, for
		// example "CiCi 2.1 (large)" when the tag is "large".
		mainApp.txtVersion.setText("CiCi " + cici_appDelegate.appBuildVersion + " (" + layoutFolderTag + ")" + "\n\u00a92018 Sample Language Co.");
		BT_debugger.showIt("######### SCREEN DENSITY: " + layoutFolderTag);
		return thisScreensView;
	}
	@Override
	public void onStart() {
		super.onStart();
		BT_debugger.showIt(fragmentName + ":onStart");
	}	
	@Override
	public void onResume() {
		super.onResume();
		BT_debugger.showIt(fragmentName + ":onResume");
		// set title
		BT_activity_main.toolbar.setTitle("Dashboard");
		

		// #########	Add the info icon to the toolbar 	  ###################//
		ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
		imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imgIcon.setImageResource(R.drawable.cici_info);
		imgIcon.setTag(101);
		imgIcon.setClickable(true);
		imgIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BT_activity_main.showInfoScreen();
			}
		});
		// Toolbar.LayoutParams with this gravity pins the icon to the right and centres it
		// vertically; setMargins takes pixels, so the 20 is a right margin in pixels.
		Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		layoutParams.setMargins(0, 0, 20, 0);
		BT_activity_main.toolbar.addView(imgIcon, layoutParams);
		
		// UPDATE ANY PAYWALL RELATED UI ITEMS
		if (cici_appDelegate.rootApp.getRootUser().getIsLoggedIn()) {
			// DETERMINE THE BACKGROUND IMAGE TO USE BASED ON ACCOUNT USAGE
			String percAvailableInfo = "0%";
			// These defaults survive when available minutes are zero or negative, giving the 5
			// percent image with the text "0%".
			String imgName = "perc_5.png";
			// if the account has any minutes avaialble, set the image to 100% and then work backwards
			if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0) {
				// SET THE DEFAULT TO 0 MINUTES USED
				percAvailableInfo = "100%";
				imgName = "perc_100.png";
			}
			// Requiring available minutes above zero also keeps the division below from dividing
			// by zero.
			if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0 && Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) > 0) {
				float percUsed = 0;
				// DETERMINE THE PERCENTAGE OF THE ACCOUNT USED
				percUsed = (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) * 100  / Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()));
				// The ladder sorts the result into buckets 5 wide, each labelled by its lower
				// bound: 25 to 29 shows 25%, 95 to 99 shows 95%. Any value of 100 or more,
				// including more used than available, shows 100%, and 0 to 9 falls to the 5% case.
				if (percUsed > 99) { 
					imgName = "perc_100.png";
					percAvailableInfo = "100%";
				}
				else if (percUsed > 94) {
					imgName = "perc_95.png";
					percAvailableInfo = "95%";
				}
				else if (percUsed > 89) {
					imgName = "perc_90.png";
					percAvailableInfo = "90%";
				}
				else if (percUsed > 84) {
					imgName = "perc_85.png";
					percAvailableInfo = "85%";
				}
				else if (percUsed > 79) {
					imgName = "perc_80.png";
					percAvailableInfo = "80%";
				}
				else if (percUsed > 74) {
					imgName = "perc_75.png";
					percAvailableInfo = "75%";
				}
				else if (percUsed > 69) {
					imgName = "perc_70.png";
					percAvailableInfo = "70%";
				}
				else if (percUsed > 64) {
					imgName = "perc_65.png";
					percAvailableInfo = "65%";
				}
				else if (percUsed > 59) {
					imgName = "perc_60.png";
					percAvailableInfo = "60%";
				}
				else if (percUsed > 54) {
					imgName = "perc_55.png";
					percAvailableInfo = "55%";
				}
				else if (percUsed > 49) {
					imgName = "perc_50.png";
					percAvailableInfo = "50%";
				}
				else if (percUsed > 44) {
					imgName = "perc_45.png";
					percAvailableInfo = "45%";
				}
				else if (percUsed > 39) {
					imgName = "perc_40.png";
					percAvailableInfo = "40%";
				}
				else if (percUsed > 34) {
					imgName = "perc_35.png";
					percAvailableInfo = "35%";
				}
				else if (percUsed > 29) {
					imgName = "perc_30.png";
					percAvailableInfo = "30%";
				}
				else if (percUsed > 24) {
					imgName = "perc_25.png";
					percAvailableInfo = "25%";
				}
				else if (percUsed > 19) {
					imgName = "perc_20.png";
					percAvailableInfo = "20%";
				}
				else if (percUsed > 14) {
					imgName = "perc_15.png";
					percAvailableInfo = "15%";
				}
				else if (percUsed > 9) {
					imgName = "perc_10.png";
					percAvailableInfo = "10%";
				}
				else {
					imgName = "perc_5.png";
					percAvailableInfo = "5%";
				}
			}
			// SET THE UI ITEMS TO THE CORRECT LEVEL CALCULATED ABOVE
			viewStatsDonut.setImageDrawable(BT_fileManager.getDrawableByName(imgName));
			txtPercent.setText(percAvailableInfo);
			// Both counts are shown as the raw strings from the user object, without the parsing
			// used above.
			txtUsed.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed() + " Minutes Used");
			txtRemaining.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail() + " Minutes Remaining");
		}
		
		// ##################### GPS HANDLING FUNCTION ##################### //
		if (!cici_appDelegate.foundUpdatedLocation && cici_appDelegate.rootApp.getRootDevice().canUseGPS()) {
			// The configuration stores the flag as a string, and only "1" enables GPS, compared
			// case-insensitively.
			if (cici_appDelegate.rootApp.getStartLocationUpdates().equalsIgnoreCase("1")) {
				BT_debugger.showIt("BT_activity_main: start GPS is set to YES in the applications configuration data, trying to start GPS");
				// ONLY TRY TO GET THE GPS UPDATES IF THE USER HASN'T ALREADY DENIED ACCESS VIA A SETTINGS SCREEN
				if (!BT_strings.getPrefString("userAllowLocation").equalsIgnoreCase("prevent")) {
					BT_debugger.showIt("BT_activity_main: user has not prevented the GPS from starting using a BT_screen_settingsLocation screen");
					// The singleton is fetched and configured with the host activity each time
					// these checks pass.
					BT_locationManager.getInstance(getActivity()).configureEnvironment(getActivity());
				} else {
					BT_debugger.showIt("BT_activity_main: user has prevented the GPS from starting using a BT_screen_settingsLocation screen");
				}
			} else {
				BT_debugger.showIt("BT_activity_main: start GPS is set to NO in the applications configuration data, not starting GPS");
			}
		}
	}
	
	/**
	 * Maps a language name to its dial number and opens a cici_call screen for it; every language
	 * button and label on this screen ends here.
	 */
	public void callWithLanguage(String language) {
		// Any name that none of the checks below matches keeps this general number, and the item
		// still carries the name as given.
		String number = cici_appDelegate.callNumberOther;
		// The checks are separate ifs, but the names are distinct, so at most one matches.
		// Matching ignores case, so "Spanish" from the buttons matches "SPANISH". German is mapped
		// here as well.
		if (language.equalsIgnoreCase("SPANISH")) {number = cici_appDelegate.callNumberSpanish;}
		if (language.equalsIgnoreCase("MANDARIN")) {number = cici_appDelegate.callNumberMandarin;}
		if (language.equalsIgnoreCase("VIETNAMESE")) {number = cici_appDelegate.callNumberVietnamese;}
		if (language.equalsIgnoreCase("JAPANESE")) {number = cici_appDelegate.callNumberJapanese;}
		if (language.equalsIgnoreCase("KOREAN")) {number = cici_appDelegate.callNumberKorean;}
		if (language.equalsIgnoreCase("RUSSIAN")) {number = cici_appDelegate.callNumberRussian;}
		if (language.equalsIgnoreCase("SOMALI")) {number = cici_appDelegate.callNumberSomali;}
		if (language.equalsIgnoreCase("ARABIC")) {number = cici_appDelegate.callNumberArabic;}
		if (language.equalsIgnoreCase("GERMAN")) {number = cici_appDelegate.callNumberGerman;}
		
		BT_item tmpItem = new BT_item();
		tmpItem.setItemId("na");
		tmpItem.setItemType("cici_call");
		try{
			// The language value is the caller's string, not the uppercase match key. The same
			// concatenation applies as for the general call button, so a quote in either value
			// makes the parse fail and only be logged.
			String json = "{\"screenTitle\":\"Call Interpreter\", \"language\":\"" + language + "\", \"dialNumber\":\"" + number + "\"}";
			JSONObject obj = new JSONObject(json);
			tmpItem.setJsonObject(obj);
		} catch (Exception e) {
			BT_debugger.showIt(fragmentName + " Lanuage EXCEPTION: " +e.toString());
		}
		
		// Each call creates a new cici_call instance rather than reusing one, so each screen gets
		// its own item.
		cici_call theFrag = new cici_call();
		theFrag.setScreenData(tmpItem);
		BT_activity_main.loadFragmentWithTitle(theFrag , "Call Interpreter");
	}
}
