package com.oblatix;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

// ==================================================================
// DIALPAD FORM
// ==================================================================
public class cici_call extends BT_frag_base {

    //==================
    //properties
    //==================
    public static String useURL = "",apiResults = "",apiCommand = "";
    /**
     * Root view inflated in onCreateView; onDestroy sets it to null.
     */
    public View thisScreensView;
    public String screenTitle;
    /**
     * Set in onResume from the screen config, with "1" put in front of the configured number.
     */
    public String dialNumber;
    public TextView txtLanguage;
    public TextView txtInfo;
    public LinearLayout layoutControls;
    public ImageButton btnCall;
    public ImageButton btnSpeaker;
    public ImageButton btnMute;
    public TextView lblMuted,lblSpeaker;
    private String fragmentName = "cici_call";
    /**
     * True from a started call until the countdown result resets it to false.
     */
    public boolean callInProgress = false;
    /**
     * Read by btnSpeakerClick to choose the icon and label. Each tap flips it.
     */
    public boolean isSpeaker = false;
    /**
     * Read by btnMuteClick to choose the icon and label. Each tap flips it.
     */
    public boolean isMuted = false;


    //===============================================================================================
    // This method runs when the fragment is created
    //===============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views below must come from this layout, because the click handlers and timer use
        // them directly.
        thisScreensView = inflater.inflate(R.layout.cici_call, container, false);
        txtLanguage = (TextView)thisScreensView.findViewById(R.id.txtLanguage);
        txtInfo = (TextView)thisScreensView.findViewById(R.id.txtInfo);
        layoutControls = (LinearLayout)thisScreensView.findViewById(R.id.layoutControls);
        btnCall = (ImageButton)thisScreensView.findViewById(R.id.btnCall);
        btnSpeaker = (ImageButton)thisScreensView.findViewById(R.id.btnSpeaker);
        btnMute = (ImageButton)thisScreensView.findViewById(R.id.btnMute);
        lblSpeaker = (TextView)thisScreensView.findViewById(R.id.lblSpeaker);
        lblMuted = (TextView)thisScreensView.findViewById(R.id.lblMuted);

        //set button events
        btnCall.setEnabled(true);
        // Speaker and mute controls stay hidden until a call starts. The countdown result hides
        // them again.
        layoutControls.setVisibility(View.GONE);
        btnCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btnCallClick();
            } //end on click
        });

        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btnSpeakerClick();
            } //end on click
        });

        btnMute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btnMuteClick();
            } //end on click
        });

        // Return the view..
        this.screenTitle = "Call Interpreter";
        return thisScreensView;
    } /// END onCreateView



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
        // Values are read in this order, so a missing key stops the ones after it. If "dialNumber"
        // is missing, the language label is not set and no "1" is added.
        try {
            //set values from supplied config
            BT_activity_main.toolbar.setTitle(screenData.getJsonObject().getString("screenTitle"));
            this.dialNumber = screenData.getJsonObject().getString("dialNumber");
            txtLanguage.setText(screenData.getJsonObject().getString("language"));
            // The "1" is added after reading. A configured "5551234" becomes "15551234". Each
            // resume reads the config again, so the prefix is never doubled.
            this.dialNumber = "1" + dialNumber;
        } catch (Exception e) {
            // Any missing config key or JSON error is only logged. The screen still shows, with
            // whatever values were set before the failure.
            BT_debugger.showIt(fragmentName + " onResumt EXCEPTION: " + e.toString());
        }
    }


    //===============================================================================================
    // This method runs when the fragment is destroyed
    //===============================================================================================
    @Override
    public void onDestroy() {
        BT_debugger.showIt(fragmentName + ":onDestroy");
        // A countdown still running would end on a detached fragment, so it ends here with its spinner.
        timerHandler.removeCallbacks(timerRunnable);
        if (callInProgress) BT_activity_main.hideProgress();
        thisScreensView = null;
        super.onDestroy();
    }



    //==============================================================================================
    //  CALL BUTTON CLICK
    //==============================================================================================
    public void btnCallClick() {
        BT_debugger.showIt(fragmentName + ":btnCallClick");

        //toggle call...
        if (callInProgress) {
            //TODO: HANGUP
            txtInfo.setText("Hanging up...");
            // The button stays disabled after hang up. Only the countdown result turns it back on.
            btnCall.setEnabled(false);
            btnCall.setImageDrawable(getResources().getDrawable(R.drawable.icon_call_start));
        } else {
            //make sure they have enough minutes
            int minsAvail = Integer.parseInt(cici_appDelegate.rootApp.getRootUser().getAccountMinutesAvail());
            // Zero or negative minutes stop the call before any state changes.
            if (minsAvail < 1) {
                showAlert("Credit Required","Please purchase more minutes before calling interpreters.");
            } else {
                //mark the call as in progress
                this.callInProgress = true;
                txtInfo.setText("Connecting to an interpreter....");
                // Disabling the button stops a second tap from starting a second countdown while
                // this one runs.
                btnCall.setEnabled(false);
                btnCall.setImageDrawable(getResources().getDrawable(R.drawable.icon_call_end));
                layoutControls.setVisibility(View.VISIBLE);
                //show progress bar
                BT_activity_main.showProgress();
                //start the countdown timer
                timerHandler.postDelayed(timerRunnable, 0);
            }
        }

    }

    //============================
    // DELAY BEFORE SHOWING RESULT
    //============================
    int alertSecs = 3; //number of seconds to wait
    /**
     * Created when the fragment is built, so ticks run on that thread, which is the UI thread, and
     * may touch views.
     */
    Handler timerHandler = new Handler();
    /**
     * With alertSecs at 3, the ticks run at 0, 1, 2 and 3 seconds. The counts go 2, 1, 0 and -1,
     * and the result shows on the fourth tick. That is about 3 seconds after the call button.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            //decrement the number of seconds, until 0 reached when the result is shown...
            alertSecs--;
            // Zero still counts as waiting, so there are three one-second waits before the count
            // goes negative.
            if (alertSecs >= 0) {
                //TODO: change image or text when counting down
                timerHandler.postDelayed(this, 1000);
            } else {
                //reset secs
                alertSecs = 3;
                //hide progress bar
                // onDestroy removes a pending tick, so the fragment is still attached here.
                BT_activity_main.hideProgress();
                //TODO: CHECK RESULT -- IF ERROR SHOW THIS
                showAlert("Unknown Device","There was a problem routing your call, we could not identify your device. Contact Bluefield Language Services for more information.");
                btnCall.setImageDrawable(getResources().getDrawable(R.drawable.icon_call_start));
                btnCall.setEnabled(true);
                // These steps put the screen back in the same state as onCreateView, with controls
                // hidden and the button enabled, so the next click starts a new call.
                callInProgress = false;
                layoutControls.setVisibility(View.GONE);
                txtInfo.setText("Press the green call button to be connected to an agent to find you an interpreter.");
            }
        }
    };


    //==============================================================================================
    //  SPEAKER BUTTON CLICK
    //==============================================================================================
    public void btnSpeakerClick() {
        BT_debugger.showIt(fragmentName + ":btnSpeakerClick");
        //toggle speaker...
        if (isSpeaker) {
            btnSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_off));
            lblSpeaker.setText("Speaker Off");
        } else {
            btnSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.icon_recording_on));
            lblSpeaker.setText("Speaker ON");
        }
        isSpeaker = !isSpeaker;
    }


    //==============================================================================================
    //  MUTE BUTTON CLICK
    //==============================================================================================
    public void btnMuteClick() {
        BT_debugger.showIt(fragmentName + ":btnMuteClick");
        //toggle mute...
        isMuted = !isMuted;
        if (isMuted) {
            btnMute.setImageDrawable(getResources().getDrawable(R.drawable.icon_speaker_on));
            lblMuted.setText("Muted");
        } else {
            btnMute.setImageDrawable(getResources().getDrawable(R.drawable.icon_speaker_off));
            lblMuted.setText("Unmuted");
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


}
