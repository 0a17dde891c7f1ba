/*
 * Shows the reset-password layout. On every resume it sets the shared toolbar's title and adds an
 * info icon that opens the info screen, and its menu callbacks only log and pass through to
 * BT_frag_base.
 */
package com.oblatix;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class cici_forgot extends BT_frag_base {

    private String fragmentName = "cici_forgot";

    // Screen Variables
    public View thisScreensView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        thisScreensView = inflater.inflate(R.layout.cici_forgot, container, false);

        return thisScreensView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");
        // The options menu flag is set again here as well as in onStart.
        setHasOptionsMenu(true);
        // CiCi - PAGE TITLE
        String title = "Reset Password";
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
    }

    /**************************************************************************************************************
     * OPTIONS MENU
     **************************************************************************************************************/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Logs and defers to the base class; this screen adds no menu items of its own.
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

}
