/*
 * Hosts the app's single screen: a toolbar, a side navigation drawer whose header shows the
 * signed-in user's name, avatar and a minutes-used donut, and a container into which every page is
 * swapped as a fragment tagged "currentFrag". Most state is held in static fields, so other
 * classes can call the static helpers to change page, open or close the drawer and show the
 * spinner once onCreate has set those fields. On the first resume a background APITask sends the
 * report command. Its onPostExecute copies any returned user record into the shared user object,
 * refreshes the drawer header and routes to the dashboard, sign-in or offline page. Signing out
 * wipes the user fields and cached config and forces the sign-in page, and the drawer stays locked
 * whenever the user is not logged in.
 */
package com.oblatix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Receives drawer menu taps and fragment callbacks, and owns the static views and flags that the
 * static helpers below depend on.
 */
public class BT_activity_main extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BT_frag_base.OnFragmentInteractionListener {
	
	/**
	 * Shared loading dialog; null means none is showing, and showProgress and hideProgress keep to
	 * that.
	 */
	public static ProgressDialog progressSpinner = null;

	public static Toolbar toolbar;
    public static DrawerLayout mNavigationDrawer;
    public static ActionBarDrawerToggle mToggle;
    /**
     * Self-reference kept so anonymous inner classes can name the activity.
     */
    public final BT_activity_main hostActivity = this;
	/**
	 * Static handle to the running activity, used as the Context when the static showProgress
	 * builds its dialog.
	 */
	public static AppCompatActivity activityCopy;
	public static FragmentManager mFragmentManager;
	private static NavigationView navigationView;
	/**
	 * Index of the last chosen drawer menu item, or -1 before any choice; it is static, so the
	 * highlight can be restored after the activity is rebuilt.
	 */
	private static int selNavIndex = -1;
	private static Boolean showSignInScreen = false;
	/**
	 * Static, so the startup report in onResume runs once per process rather than on every resume.
	 */
	private static Boolean isFirstLoad = true;

	/**
	 * Guard that allows one API request at a time; it is set before an APITask starts and cleared
	 * only in onPostExecute.
	 */
	public static Boolean dataIsLoading = false;
	public static Boolean haveAppData = false;
    /**
     * Command name read by APITask when it builds the request URL, so it must be set before
     * execute is called.
     */
    public static String apiCommand = "";
    /**
     * Shared buffer for the last response body; a failed request resets it to an empty string.
     */
    public static String apiResults = "";
	public boolean callInProgress = false;

	/**
	 * Drawer header views; onCreate looks them up and onResume and onPostExecute fill them.
	 */
	public ImageView imgAvatar = null;
	public ImageView imgDonut = null;
	public TextView txtUserName = null;
	public TextView txtPercent = null;
	public TextView txtUsed = null;
	public TextView txtRemaining = null;

	/**
	 * Tappable header areas: the user block opens the account page and the stats block opens the
	 * add-credit page.
	 */
	public RelativeLayout hdrUser = null;
	public RelativeLayout hdrStats = null;

	public TextView txtVersion = null;

    /**
     * Callback from fragments; it only logs the Uri, and a null Uri would throw on toString.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        BT_debugger.showIt("BT_activity_main: onFragmentInteraction: " + uri.toString());
    }

    /**
     * Builds the toolbar, drawer and header, wires the tap handlers and sets the drawer lock from
     * the current login state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(BT_color.getColorFromHexString("#90C056"));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle("Loading...");

		// Must be set before any static helper that needs a Context, such as showProgress, runs.
		activityCopy = this;

        mFragmentManager = getSupportFragmentManager();
        // The listener only logs back-stack changes and takes no action.
        mFragmentManager.addOnBackStackChangedListener(backStackListener);

        mNavigationDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this,mNavigationDrawer,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        // Syncs the hamburger icon with the drawer's current open or closed state.
        mToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // mutate gives each icon its own drawable state, so tinting these menu icons does not
        // change other users of the same resources; items 0 to 7 must all exist or getItem throws.
        navigationView.getMenu().getItem(0).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_gray_dark), PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().getItem(1).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_gray_dark), PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().getItem(2).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_gray_dark), PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().getItem(3).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_gray_dark), PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().getItem(4).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_gray_dark), PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().getItem(5).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_gray_dark), PorterDuff.Mode.SRC_IN);
        // Item 6 is tinted green where the other seven items are dark gray.
        navigationView.getMenu().getItem(6).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_green), PorterDuff.Mode.SRC_IN);
        navigationView.getMenu().getItem(7).getIcon().mutate().setColorFilter(getResources().getColor(R.color.cici_gray_dark), PorterDuff.Mode.SRC_IN);

		// Both header areas close the drawer first and then push a new page through
		// loadFragmentWithTitle.
		hdrUser = (RelativeLayout) navigationView.getHeaderView(0).findViewById(R.id.hdrUser);
		hdrUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeNavDrawer();
				loadFragmentWithTitle(fnGetFragmentWithType("cici_account"), "Account");
			}
		});

		hdrStats = (RelativeLayout) navigationView.getHeaderView(0).findViewById(R.id.hdrStats);
		hdrStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeNavDrawer();
				loadFragmentWithTitle(fnGetFragmentWithType("cici_marketCredit"), "Add Credit");
			}
		});

        imgAvatar = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.imgAvatar);
        imgDonut = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.imgDonut);
        txtUserName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txtUserName);
        txtPercent = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txtPercent);
        txtUsed = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txtUsed);
        txtRemaining = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txtRemaining);

		// Shows the default account icon cropped to a circle until onResume or onPostExecute loads
		// the user's image.
		if (imgAvatar != null) {
			Picasso.with(cici_appDelegate.getContext()).load(R.drawable.icon_account).transform(new BT_cropCircleTransformation()).into(imgAvatar);
		}

        txtVersion = (TextView) navigationView.findViewById(R.id.txtVersion);
        txtVersion.setText("CiCi " + cici_appDelegate.appBuildVersion + "\n\u00a92018 Acme Language Services");

        // When logged out, the drawer cannot be swiped open and the hamburger is hidden; sign-out
        // and a login in onPostExecute reach these states again by other paths.
        if (cici_appDelegate.rootApp.getRootUser().getIsLoggedIn() == false){
            mNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mToggle.setDrawerIndicatorEnabled(false);
        } else {
            mNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mToggle.setDrawerIndicatorEnabled(true);
        }

		// create and destroy a MapView once in the background to initialize the maps library
		new Thread(new Runnable() {
            @Override
            public void run() {
				// Any exception during the warm-up is swallowed, so a maps failure here does not
				// affect startup.
				try {
                    MapView mv = new MapView(getApplicationContext());
                    mv.onCreate(null);
                    mv.onPause();
                    mv.onDestroy();
                } catch (Exception er){}
            }
        }).start();

    }

	/**
	 * Refreshes the drawer header from the shared user, restores the menu highlight, and on the
	 * first resume only starts the report request.
	 */
	@Override
	public void onResume(){
		super.onResume();
		BT_debugger.showIt("BT_activity_main: onResume");
		// This block runs only when the user is logged in, so the empty minute strings left by
		// sign-out are never passed to parseInt; a non-numeric value would throw
		// NumberFormatException.
		if (cici_appDelegate.rootApp.getRootUser().getIsLoggedIn() == true){
		    String percAvailableInfo = "0%";
		    String imgName = "perc_5.png";
            // Defaults: with 0 minutes available the label is "0%" with the 5 image; any positive
            // balance starts at "100%" with the full image.
            if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0){
                percAvailableInfo = "100%";
                imgName = "perc_100.png";
            }
            // Both counts must be positive. With minutes available and none used, the "100%"
            // default stays, and this check also keeps the division below off zero.
            if ((Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0)
                    && (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) > 0)){
                // This is integer division, truncated before it is widened to float. For example,
                // 45 used of 60 gives 4500 / 60 = 75, which passes "> 74" and picks perc_75 and
                // "75%".
                float percUsed = (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) * 100)
                        / Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail());
                // The thresholds step down by 5, so each value maps to the highest bucket it
                // exceeds; 99.x is not possible here, because the quotient is always a whole
                // number.
                if (percUsed > 99){
                    imgName = "perc_100.png";
                    percAvailableInfo = "100%";
                }
                else if (percUsed > 94){
                    imgName = "perc_95.png";
                    percAvailableInfo = "95%";
                }
                else if (percUsed > 89){
                    imgName = "perc_90.png";
                    percAvailableInfo = "90%";
                }
                else if (percUsed > 84){
                    imgName = "perc_85.png";
                    percAvailableInfo = "85%";
                }
                else if (percUsed > 79){
                    imgName = "perc_80.png";
                    percAvailableInfo = "80%";
                }
                else if (percUsed > 74){
                    imgName = "perc_75.png";
                    percAvailableInfo = "75%";
                }
                else if (percUsed > 69){
                    imgName = "perc_70.png";
                    percAvailableInfo = "70%";
                }
                else if (percUsed > 64){
                    imgName = "perc_65.png";
                    percAvailableInfo = "65%";
                }
                else if (percUsed > 59){
                    imgName = "perc_60.png";
                    percAvailableInfo = "60%";
                }
                else if (percUsed > 54){
                    imgName = "perc_55.png";
                    percAvailableInfo = "55%";
                }
                else if (percUsed > 49){
                    imgName = "perc_50.png";
                    percAvailableInfo = "50%";
                }
                else if (percUsed > 44){
                    imgName = "perc_45.png";
                    percAvailableInfo = "45%";
                }
                else if (percUsed > 39){
                    imgName = "perc_40.png";
                    percAvailableInfo = "40%";
                }
                else if (percUsed > 34){
                    imgName = "perc_35.png";
                    percAvailableInfo = "35%";
                }
                else if (percUsed > 29){
                    imgName = "perc_30.png";
                    percAvailableInfo = "30%";
                }
                else if (percUsed > 24){
                    imgName = "perc_25.png";
                    percAvailableInfo = "25%";
                }
                else if (percUsed > 19){
                    imgName = "perc_20.png";
                    percAvailableInfo = "20%";
                }
                else if (percUsed > 14){
                    imgName = "perc_15.png";
                    percAvailableInfo = "15%";
                }
                else if (percUsed > 9){
                    imgName = "perc_10.png";
                    percAvailableInfo = "10%";
                }
                else {
                    imgName = "perc_5.png";
                    percAvailableInfo = "5%";
                }
            }
            // An avatar name of two or more characters streams the image from the API with the
            // session token; anything shorter falls back to the bundled account icon.
            if (cici_appDelegate.rootApp.getRootUser().getAvatarFileName().length() > 1){
                String useURL = cici_appDelegate.appApiURL;
                useURL += "/?command=streamUserImage";
                useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
                useURL += "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
                useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
                useURL += "&requestId=" + BT_strings.fnCreateGuid();
                useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
                useURL += "&deviceState=na";
				// Only the base of the URL is logged, without the query string that carries the
				// ids and session token.
				BT_debugger.showIt("IMAGE URL: " + cici_appDelegate.appApiURL + "/?command=streamUserImage");
                Picasso.with(cici_appDelegate.getContext())
                        .load(useURL)
                        .transform(new BT_cropCircleTransformation())
                        .into(imgAvatar);
            } else {
                imgAvatar.setImageDrawable(getResources().getDrawable(R.drawable.icon_account));
            }
            // The donut image is found by file name, so each perc_N.png picked above must exist
            // where BT_fileManager looks.
            imgDonut.setImageDrawable(BT_fileManager.getDrawableByName(imgName));
            txtUserName.setText(cici_appDelegate.rootApp.getRootUser().getFirstName() + " " + cici_appDelegate.rootApp.getRootUser().getLastName());
            txtPercent.setText(percAvailableInfo);
            txtUsed.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed() + " Minutes Used");
            txtRemaining.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail() + " Minutes Remaining");
		}
        // Restores the checked state of the last chosen menu item; -1 means nothing has been
        // chosen yet.
        if (selNavIndex > -1){
            navigationView.getMenu().getItem(selNavIndex).setChecked(true);
        }
		// The flag is cleared right after the call, and onPostExecute also clears it, so the
		// report is sent once.
		if (isFirstLoad){
			fnReportToCloud();
			isFirstLoad = false;
		}
	}

    /**
     * Shows a modal alert with a single OK button; an empty title or message is replaced with
     * placeholder text, and a null one would throw on equals.
     */
    public void showAlert (String theTitle, String theMessage){
        if (theTitle.equals("")){ theTitle = "No Alert Title?"; }
        if (theMessage.equals("")){ theMessage = "No alert message?"; }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(theTitle);
        adb.setMessage(theMessage);
        // Not cancelable, so the dialog goes away only through its OK button.
        adb.setCancelable(false);
        adb.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,final int id){
                dialog.cancel();
            }
        });
        AlertDialog ad = adb.create();
        ad.show();
    }

    /**
     * Maps each drawer item to a fragment type and title, or runs the sign-out sequence, and
     * always returns true so the tap counts as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        BT_debugger.showIt("BT_activity_main: onNavigationItemSelected");
        int id = item.getItemId();
        String fragName = "";
        // The menu item's own title is the default, and each case below overwrites it with a fixed
        // title.
        String fragTitle = item.getTitle().toString();
        Snackbar snackBar;

        // An id with no case leaves fragName empty and selNavIndex at its earlier value, so
        // nothing is loaded.
        switch (id){
            case R.id.nav_dashboard:
                selNavIndex = 0;
                fragName = "cici_welcome";
                fragTitle = "Dashboard";
                break;
            case R.id.nav_emergency:
                selNavIndex = 1;
                fragName = "cici_emergency";
                fragTitle = "Emergency";
                break;
            case R.id.nav_interpreters:
                selNavIndex = 2;
                fragName = "cici_interpreters";
                fragTitle = "Interpreters";
                break;
            case R.id.nav_embassies:
                selNavIndex = 3;
                fragName = "cici_embassies_map";
                fragTitle = "US Embassies";
                break;
            case R.id.nav_advisories:
                selNavIndex = 4;
                fragName = "cici_advisories";
                fragTitle = "Travel Advisories";
                break;
            case R.id.nav_account:
                selNavIndex = 5;
                fragName = "cici_account";
                fragTitle = "Account";
                break;
            case R.id.nav_promoCode:
                selNavIndex = 6;
                fragName = "cici_promoCode";
                fragTitle = "Redeem Promo Code";
                break;
            // Sign-out sets no fragment name, so it skips the page-load block and is handled by
            // the branch further down.
            case R.id.nav_signOut:
                selNavIndex = 7;
                break;
        }

        // Unchecks the newly selected index; the tapped item is checked again below only when a
        // page is loaded.
        if (selNavIndex > -1){
            navigationView.getMenu().getItem(selNavIndex).setChecked(false);
        }

        // Closes the drawer before swapping pages, and loads the page only for a logged-in user,
        // so a logged-out tap just closes the drawer.
        if (fragName.length() > 0){
			mToggle.setDrawerIndicatorEnabled(true);
			// Removes any toolbar child tagged 101 before the page changes; the same step appears
			// in every navigation path in this class.
			toolbar.removeView( toolbar.findViewWithTag(101) );
			item.setChecked(true);
			mNavigationDrawer.closeDrawers();
			if (cici_appDelegate.rootApp.getRootUser().getIsLoggedIn() == true){
				loadFragmentWithTitle(fnGetFragmentWithType(fragName), fragTitle);
			}
        }
        // Wipes the cached config with "{}" and blanks every user field, so a later launch and
        // onResume both see a logged-out user.
        if (id == R.id.nav_signOut) {
			BT_fileManager.saveTextFileToCache("{}", cici_appDelegate.cachedConfigDataFileName);
			cici_appDelegate.rootApp.getRootUser().setIsLoggedIn(false);
			cici_appDelegate.rootApp.getRootUser().setId("");
			cici_appDelegate.rootApp.getRootUser().setGuid("");
			cici_appDelegate.rootApp.getRootUser().setGuid("");
			cici_appDelegate.rootApp.getRootUser().setUserType("");
			cici_appDelegate.rootApp.getRootUser().setFirstName("");
			cici_appDelegate.rootApp.getRootUser().setLastName("");
			cici_appDelegate.rootApp.getRootUser().setEmail("");
			cici_appDelegate.rootApp.getRootUser().setMobileCountryCode("");
			cici_appDelegate.rootApp.getRootUser().setMobile("");
			cici_appDelegate.rootApp.getRootUser().setAccountCredit("");
			cici_appDelegate.rootApp.getRootUser().setAccountMinutesAvail("");
			cici_appDelegate.rootApp.getRootUser().setAccountMinutesUsed("");
			// Closes the drawer, then locks it shut and hides the hamburger, as onCreate does for
			// a logged-out start.
			mNavigationDrawer.closeDrawers();
			mNavigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mToggle.setDrawerIndicatorEnabled(false);
			String barText = getString(R.string.signIn) + " " + getString(R.string.invalid);
			snackBar = Snackbar.make(getWindow().getDecorView().getRootView(), "You have been signed out", Snackbar.LENGTH_LONG);
            snackBar.show();
			// Pushes sign-in, queues a pop for every back-stack entry, then replaces the container
			// with a fresh sign-in page that is not added to the stack, so Back cannot return to
			// signed-in pages.
			loadFragmentWithTitle(fnGetFragmentWithType("cici_signIn"), "Sign-In Required");
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack only queues the pop, so the count stays the same while this loop runs
            // and one pop is queued for each entry.
            for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.replace(R.id.container, new cici_signIn(), "currentFrag");
            toolbar.setTitle("Sign-In Required");
            // Runs the queued pops right away, before the replace built above is committed.
            getSupportFragmentManager().popBackStackImmediate();
			ft.commit();
        }
		return true;
    }

	/**
	 * Shows the info page with its title and adds it to the back stack; like the other static
	 * helpers it needs onCreate to have set toolbar and mFragmentManager.
	 */
	public static void showInfoScreen(){
		BT_debugger.showIt("BT_activity_main: showInfoScreen");
		toolbar.removeView( toolbar.findViewWithTag(101) );
		toolbar.setTitle("About CiCi");
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(R.id.container, new cici_info(), "currentFrag");
		ft.addToBackStack("currentFrag");
		ft.commit();
	}

	/**
	 * Opens the drawer from code and checks the last chosen menu item again.
	 */
	public static void openNavDrawer(){
		BT_debugger.showIt("BT_activity_main: openNavDrawer");
		mNavigationDrawer.openDrawer(Gravity.START);
		if (selNavIndex > -1){
			navigationView.getMenu().getItem(selNavIndex).setChecked(true);
		}
	}

	/**
	 * Closes the start-side drawer from code; callers use it before pushing a page.
	 */
	public static void closeNavDrawer(){
		BT_debugger.showIt("BT_activity_main: closeNavDrawer");
		mNavigationDrawer.closeDrawer(Gravity.START);
	}

    /**
     * Back first closes an open drawer; only when the drawer is already closed does it pop a page
     * or leave.
     */
    @Override
    public void onBackPressed() {
		toolbar.removeView( toolbar.findViewWithTag(101) );
        if (mNavigationDrawer.isDrawerOpen(GravityCompat.START)) {
            mNavigationDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Back-stack listener registered in onCreate; it only logs.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            BT_debugger.showIt("BT_activity_main: onBackStackChanged");
        }
    };

    /**
     * Maps a type string to a new fragment instance each time; an unknown string returns null,
     * which loadFragmentWithTitle logs and ignores.
     */
    public static Fragment fnGetFragmentWithType(String itemType){
        BT_debugger.showIt("BT_activity_main: fnGetFragmentWithType: " + itemType);
        Fragment frag = null;
        switch (itemType) {
            case "cici_embassy":
                frag = new cici_embassy();
                break;
            case "cici_advisory":
                frag = new cici_advisory();
                break;
            case "cici_offline":
                frag = new cici_offline();
                break;
            case "cici_register":
                frag = new cici_register();
                break;
            case "cici_forgot":
                frag = new cici_forgot();
                break;
            case "cici_signIn":
                frag = new cici_signIn();
                break;
            case "cici_welcome":
                frag = new cici_welcome();
                break;
            // "cici_dashboard" is an alias that builds the same fragment as "cici_welcome".
            case "cici_dashboard":
                frag = new cici_welcome();
                break;
            case "cici_emergency":
                frag = new cici_emergency();
                break;
            case "cici_interpreters":
                frag = new cici_interpreters();
                break;
            case "cici_embassies_map":
                frag = new cici_embassies_map();
                break;
            case "cici_embassies":
                frag = new cici_embassies();
                break;
            case "cici_advisories":
                frag = new cici_advisories();
                break;
            case "cici_account":
                frag = new cici_account();
                break;
            case "cici_promoCode":
                frag = new cici_promoCode();
                break;
            case "cici_marketCredit":
                frag = new cici_marketCredit();
                break;
            case "cici_info":
                frag = new cici_info();
                break;
        }
        return frag;
    }

	/**
	 * Replaces the container content with the given fragment under the tag "currentFrag" and adds
	 * it to the back stack, so Back returns to the prior page.
	 */
	public static void loadFragmentWithTitle(Fragment theFrag, String theTitle){
        BT_debugger.showIt("BT_activity_main: loadFragmentWithTitle: " + theTitle);
		toolbar.removeView( toolbar.findViewWithTag(101) );
		// For a null fragment nothing is loaded and the title is not changed, but the toolbar
		// child tagged 101 has already been removed.
		if (theFrag != null) {
			toolbar.setTitle(theTitle);
			// Before onCreate has set the manager, only the title changes.
			if (mFragmentManager != null) {
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                // onPostExecute looks up the page by this tag to notify it of refreshed data, so
                // every page swap must keep it.
                ft.replace(R.id.container, theFrag, "currentFrag");
                ft.addToBackStack("currentFrag");
				ft.commit();
			}
		} else {
			BT_debugger.showIt("BT_activity_main: loadFragment NULL");
		}
	}

	/**
	 * Refreshes through fnDownloadAppData, so it is skipped while another request is running.
	 */
	public void fnRefreshAppData() {
		BT_debugger.showIt("BT_activity_main: fnRefreshDataClick");
		fnDownloadAppData();
	}

	/**
	 * Sends the report command with the spinner showing; it does nothing while another request is
	 * in flight.
	 */
	public void fnReportToCloud(){
		if (!dataIsLoading) {
			apiCommand = "reportToCloud";
			showProgress();
			// The flag is set before the task starts, so a second call made before onPostExecute
			// is ignored.
			dataIsLoading = true;
			APITask postToServerTask = new APITask();
			postToServerTask.execute("");
		}
	}

	/**
	 * Same request path as fnReportToCloud but with the data command and no spinner.
	 */
	public void fnDownloadAppData(){
		if (!dataIsLoading) {
			apiCommand = "getDataForCiCiApp";
			dataIsLoading = true;
			APITask postToServerTask = new APITask();
			postToServerTask.execute("");
		}
	}

    /**
     * Reuses the live dialog if there is one; otherwise builds one on activityCopy, which must
     * already be set.
     */
    public static void showProgress() {
        BT_debugger.showIt("BT_activity_main: showProgress");
        if (BT_activity_main.progressSpinner == null) {
            BT_activity_main.progressSpinner = BT_activity_main.createProgressDialog(activityCopy);
            BT_activity_main.progressSpinner.setContentView(R.layout.bt_spinner);
            BT_activity_main.progressSpinner.show();
        }
        else {
            BT_activity_main.progressSpinner.show();
        }
    }

	/**
	 * Dismisses the dialog and drops the reference, so the next showProgress builds a new one.
	 */
	public static void hideProgress() {
        BT_debugger.showIt("BT_activity_main: hideProgress");
		if (BT_activity_main.progressSpinner != null) {
			BT_activity_main.progressSpinner.dismiss();
			BT_activity_main.progressSpinner = null;
		}
	}

    /**
     * Builds a non-cancelable spinner with a clear window background; a failing show is swallowed,
     * so the dialog is still returned.
     */
    public static ProgressDialog createProgressDialog (Context mContext) {
        ProgressDialog dialog = new ProgressDialog(mContext);
        try {
            dialog.show();
        } catch (Exception e) { }
        dialog.setCancelable(false);
        // Clears the dialog window's default background so only the spinner layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.bt_spinner);
        return dialog;
    }

	/**
	 * Only logs; it adds no menu items.
	 */
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		BT_debugger.showIt("BT_activity_main: onCreateOptionsMenu");
	}

	/**
	 * Only the item with id 99 triggers a data refresh and returns false; every other item returns
	 * true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BT_debugger.showIt("BT_activity_main:onOptionsItemSelected: " + item.getItemId());
		boolean result = true;

		if (item.getItemId() == 99){
			fnRefreshAppData();
			result = false;
		}

		return result;
	}
	
	/**
	 * Runs one GET request against the API off the main thread and handles the response on the
	 * main thread; the command comes from the static apiCommand.
	 */
	private class APITask extends AsyncTask<String, Void, String>{
		@Override		
		protected String doInBackground(String... params){
            BT_debugger.showIt("BT_activity_main: APITask doInBackground");
			HttpURLConnection urlConnection = null;
            // Each request carries a newly created request id along with the user guid, app guid,
            // session token and device id as query parameters.
            String useURL = cici_appDelegate.appApiURL;
            useURL += "/?command=" + apiCommand;
            useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
            useURL += "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
            useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
            useURL += "&requestId=" + BT_strings.fnCreateGuid();
            useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
            useURL += "&deviceState=na";
			useURL += "&deviceId=" + cici_appDelegate.rootApp.getRootDevice().getDeviceId();
            BT_debugger.showIt("BT_activity_main: doInBackground command: " + apiCommand);
            try {
                URL url = new URL(useURL);
                urlConnection = (HttpURLConnection) url.openConnection();
				// Connecting and reading each have a 15000 ms limit. A SocketTimeoutException here
				// ends in the same empty result as any other failure.
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(15000);
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(isw);
                StringBuilder stringResults = new StringBuilder();
                // Lines are appended without separators, so line breaks in the body are dropped;
                // that is harmless for JSON.
                for (String line; (line = reader.readLine()) != null;) {
                    stringResults.append(line);
                }
                apiResults = stringResults.toString();
				in.close();
            } catch (SocketTimeoutException ex) {
                BT_debugger.showIt("BT_activity_main: doInBackground EXCEPTION (0): " + ex.toString());
                apiResults = "";
            } catch (Exception ex) {
                BT_debugger.showIt("BT_activity_main: doInBackground EXCEPTION (1): " + ex.toString());
                apiResults = "";
            } finally {
                // Disconnects whether the read worked or failed; the connection is null only if
                // opening it threw.
                if (urlConnection != null){
				    urlConnection.disconnect();
				}
			}
			// Returns the shared static field, so a concurrent task could change it; the
			// dataIsLoading guard keeps requests from overlapping.
			return apiResults;
		}
         
		@Override
		protected void onPostExecute(String result){
			BT_debugger.showIt("BT_activity_main:APITask onPostExecute RESULT: " + result);
			// Results of length 0 or 1 take the offline branch below. Anything longer is parsed as
			// JSON, and a parse failure is only logged by the catch, so that case still reaches
			// the dashboard or sign-in routing.
			if (result.length() > 1){
				String errorMessage = "";
				try {
					// The body must be a JSON object holding response.resultsData; a missing key
					// makes getJSONObject or getString throw, which the catch below logs.
					JSONObject objRaw = new JSONObject(result.toString());
					if (objRaw != null && objRaw.has("response")){
						JSONObject objResultsData = objRaw.getJSONObject("response")
								.getJSONObject("resultsData");
						// A non-empty userGuid counts as a logged-in user record; an empty one
						// leaves the current login state as it was.
						if (objResultsData.getString("userGuid").length() > 0){
							// Caches the raw response as the config file, the same file sign-out
							// overwrites with "{}".
							BT_fileManager.saveTextFileToCache(result.toString(),
									cici_appDelegate.cachedConfigDataFileName);
							cici_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
							cici_appDelegate.rootApp.getRootUser().setId(objResultsData.getString("userGuid"));
							cici_appDelegate.rootApp.getRootUser().setGuid(objResultsData.getString("userGuid"));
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
							// Marks that app data has been received at least once.
							haveAppData = true;

							// Expects the fragment tagged "currentFrag" to be a BT_frag_base. If
							// it is missing or of another type, the exception lands in the catch
							// after the user has already been marked logged in.
							BT_frag_base currentFrag = (BT_frag_base) mFragmentManager.findFragmentByTag("currentFrag");
							currentFrag.dataWasRefreshedInParentActivity();
						} else {
							// errorMessage is never assigned, so this logs only the fixed prefix.
							BT_debugger.showIt("BT_activity_main onPostExecute ERROR: " + errorMessage);
						}
					}
				} catch (Exception e) {
					BT_debugger.showIt("BT_activity_main onPostExecute EXCEPTION: " + e.toString());
				}
				// Cleared after parsing whether it worked or failed, so a bad response does not
				// block the next request.
				dataIsLoading = false;
				isFirstLoad = false;
				hideProgress();
				
				// The header is refreshed the same way onResume does it, so the donut and counts
				// match the record just stored.
				if (cici_appDelegate.rootApp.getRootUser().getIsLoggedIn() == true){
					String percAvailableInfo = "0%";
					String imgName = "perc_5.png";
					// A positive balance starts at "100%" with the full image, and zero stays at
					// "0%" with the 5 image.
					if (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0){
			            percAvailableInfo = "100%";
			            imgName = "perc_100.png";
			        }
			        
			        // Only a balance and a used count that are both positive reach the division.
			        if ((Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail()) > 0)
			        && (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) > 0)){
			            // Integer division again: 10 used of 40 gives 1000 / 40 = 25, which passes
			            // "> 24" for perc_25 and "25%".
			            float percUsed = (Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed()) * 100)
			                    / Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail());
			            if (percUsed > 99){
			                imgName = "perc_100.png";
			                percAvailableInfo = "100%";
			            }
			            else if (percUsed > 94){
			                imgName = "perc_95.png";
			                percAvailableInfo = "95%";
			            }
			            else if (percUsed > 89){
			                imgName = "perc_90.png";
			                percAvailableInfo = "90%";
			            }
			            else if (percUsed > 84){
			                imgName = "perc_85.png";
			                percAvailableInfo = "85%";
			            }
			            else if (percUsed > 79){
			                imgName = "perc_80.png";
			                percAvailableInfo = "80%";
			            }
			            else if (percUsed > 74){
			                imgName = "perc_75.png";
			                percAvailableInfo = "75%";
			            }
			            else if (percUsed > 69){
			                imgName = "perc_70.png";
			                percAvailableInfo = "70%";
			            }
			            else if (percUsed > 64){
			                imgName = "perc_65.png";
			                percAvailableInfo = "65%";
			            }
			            else if (percUsed > 59){
			                imgName = "perc_60.png";
			                percAvailableInfo = "60%";
			            }
			            else if (percUsed > 54){
			                imgName = "perc_55.png";
			                percAvailableInfo = "55%";
			            }
			            else if (percUsed > 49){
			                imgName = "perc_50.png";
			                percAvailableInfo = "50%";
			            }
			            else if (percUsed > 44){
			                imgName = "perc_45.png";
			                percAvailableInfo = "45%";
			            }
			            else if (percUsed > 39){
			                imgName = "perc_40.png";
			                percAvailableInfo = "40%";
			            }
			            else if (percUsed > 34){
			                imgName = "perc_35.png";
			                percAvailableInfo = "35%";
			            }
			            else if (percUsed > 29){
			                imgName = "perc_30.png";
			                percAvailableInfo = "30%";
			            }
			            else if (percUsed > 24){
			                imgName = "perc_25.png";
			                percAvailableInfo = "25%";
			            }
			            else if (percUsed > 19){
			                imgName = "perc_20.png";
			                percAvailableInfo = "20%";
			            }
			            else if (percUsed > 14){
			                imgName = "perc_15.png";
			                percAvailableInfo = "15%";
			            }
			            else if (percUsed > 9){
			                imgName = "perc_10.png";
			                percAvailableInfo = "10%";
			            }
			            else {
			                imgName = "perc_5.png";
			                percAvailableInfo = "5%";
			            }
			        }
			        // Same avatar rule as onResume: a name of two or more characters streams the
			        // image, anything shorter shows the default icon.
			        if (cici_appDelegate.rootApp.getRootUser().getAvatarFileName().length() > 1){
			            String useURL = cici_appDelegate.appApiURL;
			            useURL += "/?command=streamUserImage";
			            useURL += "&uid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
			            useURL += "&userGuid=" + cici_appDelegate.rootApp.getRootUser().getUserGuid();
			            useURL += "&appGuid=" + cici_appDelegate.rootApp.getAppGuid();
			            useURL += "&requestId=" + BT_strings.fnCreateGuid();
			            useURL += "&sessionToken=" + cici_appDelegate.appApiSessionToken;
			            useURL += "&deviceState=na";
						BT_debugger.showIt("IMAGE URL: " + cici_appDelegate.appApiURL + "/?command=streamUserImage");
			            Picasso.with(cici_appDelegate.getContext())
			                    .load(useURL)
			                    .transform(new BT_cropCircleTransformation())
			                    .into(imgAvatar);
			        } else {
			            imgAvatar.setImageDrawable(getResources().getDrawable(R.drawable.icon_account));
			        }
			        imgDonut.setImageDrawable(BT_fileManager.getDrawableByName(imgName));
			        txtUserName.setText(cici_appDelegate.rootApp.getRootUser().getFirstName() + " " + cici_appDelegate.rootApp.getRootUser().getLastName());
			        txtPercent.setText(percAvailableInfo);
			        txtUsed.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesUsed() + " Minutes Used");
			        txtRemaining.setText(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail() + " Minutes Remaining");

					// Drops the top back-stack entry before pushing the dashboard, so Back does
					// not return to the page that was showing during the load.
					getSupportFragmentManager().popBackStackImmediate();
					loadFragmentWithTitle(fnGetFragmentWithType("cici_welcome"), "Dashboard");
				} else {
					// A logged-out result, including a failed JSON parse for a user who was not
					// logged in, always lands on sign-in.
					loadFragmentWithTitle(fnGetFragmentWithType("cici_signIn"), "Sign-In Required");
				}
			} else {
				// An empty or one-character body is treated as the device being offline.
				dataIsLoading = false;
				hideProgress();
				// Drops the top page, then shows the offline page in its place.
				getSupportFragmentManager().popBackStackImmediate();
				BT_debugger.showIt("BT_activity_main onPostExecute results.length DEVICE OFFLINE");
				BT_activity_main.loadFragmentWithTitle(BT_activity_main.fnGetFragmentWithType("cici_offline"), "Device Offline?");
			}
		}
    }
	
}
