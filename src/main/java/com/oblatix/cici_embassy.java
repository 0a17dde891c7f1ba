/*
 * Shows a screen from the cici_embassy layout, filled by no code here, and at each resume sets the
 * shared toolbar's title and adds an info icon that opens the app's info screen.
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

public class cici_embassy extends BT_frag_base {

    public View thisScreensView;
    private String fragmentName = "cici_forgot";

    // Empty constructor required for fragment subclasses
    public cici_embassy() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is returned as inflated; nothing in this class binds data to it.
        thisScreensView = inflater.inflate(R.layout.cici_embassy, container,
                false);

        return thisScreensView;
    }


    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");

        // Requested in both onStart and onResume, so the menu flag is set again each time the
        // screen comes back.
        setHasOptionsMenu(true);

    }


    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");


        setHasOptionsMenu(true);

        String title = "U.S. Embassey";
        // The title goes on the activity's shared static toolbar, replacing whatever the previous
        // screen set.
        BT_activity_main.toolbar.setTitle(title);


        // Add an info icon to the Toolbar
        ImageView imgIcon = new ImageView(BT_activity_main.toolbar.getContext());
        imgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgIcon.setImageResource(R.drawable.cici_info);
        imgIcon.setTag(101);
        imgIcon.setClickable(true);

        // Show the info screen when the icon is clicked
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BT_activity_main.showInfoScreen();

            }
        });


        // Keeps the icon at the right edge, centred vertically, with a 20-pixel right margin.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layoutParams.setMargins(0, 0, 20, 0);

        BT_activity_main.toolbar.addView(imgIcon, layoutParams);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu");
        // Both menu hooks only log and defer to the base class.
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected: " + item.getItemId());

        return super.onOptionsItemSelected(item);
    }

}
