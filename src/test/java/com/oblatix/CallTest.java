/*
 * Covers the Call Interpreter screen and the interpreter lists. A call with minutes shows
 * connecting, speaker and mute controls and then a routing alert, while a call without minutes
 * asks for credit. The Interpreters list opens a call with the chosen language and its number. The
 * local-languages list changes order once a location fix arrives.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

public class CallTest extends AppHarness {

    @Test
    public void callShowsControlsThenRoutingProblem() throws Exception {
        createUser("ann@example.com", "secret1");
        // Sets Ann's minutes before signing in, so the screen sees them and lets the call go
        // ahead.
        api.setMinutes("ann@example.com", 0, 30);
        signIn("ann@example.com", "secret1");
        tap(R.id.btnSpanish);
        waitForTitle("Call Interpreter");
        assertEquals("Spanish", textOf(R.id.txtLanguage));
        assertEquals(View.GONE, view(R.id.layoutControls).getVisibility());
        // The tap disables the call button and shows the controls and spinner at once, before any
        // routing answer.
        tap(R.id.btnCall);
        assertEquals("Connecting to an interpreter....", textOf(R.id.txtInfo));
        assertEquals(View.VISIBLE, view(R.id.layoutControls).getVisibility());
        assertFalse(view(R.id.btnCall).isEnabled());
        assertNotNull(BT_activity_main.progressSpinner);
        // Speaker and mute each switch their label on every tap.
        tap(R.id.btnSpeaker);
        assertEquals("Speaker ON", textOf(R.id.lblSpeaker));
        tap(R.id.btnSpeaker);
        assertEquals("Speaker Off", textOf(R.id.lblSpeaker));
        tap(R.id.btnMute);
        assertEquals("Muted", textOf(R.id.lblMuted));
        tap(R.id.btnMute);
        assertEquals("Unmuted", textOf(R.id.lblMuted));
        assertNull(alert());
        // Four simulated seconds on the main looper bring the routing problem alert, after which
        // the screen is back to idle with the call button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(alert(), alert().startsWith("Unknown Device: There was a problem routing your call"));
        assertNull(BT_activity_main.progressSpinner);
        assertEquals(View.GONE, view(R.id.layoutControls).getVisibility());
        assertTrue(view(R.id.btnCall).isEnabled());
        // A second call is started and then the app is left, so the pending failure must not raise
        // an alert or spinner on the destroyed screen.
        tap(R.id.btnCall);
        // Forgets earlier dialogs, so alert() afterwards sees only ones raised after leaving.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        leaveApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(alert());
        assertNull(BT_activity_main.progressSpinner);
    }

    @Test
    public void callWithoutMinutesAsksForCredit() throws Exception {
        signedInUser();
        tap(R.id.btnCall);
        waitForTitle("Call Interpreter");
        // Opened from the dashboard's call button, the screen has no language chosen.
        assertEquals("All Languages", textOf(R.id.txtLanguage));
        tap(R.id.btnCall);
        assertEquals("Credit Required: Please purchase more minutes before calling interpreters.", alert());
        assertEquals(View.GONE, view(R.id.layoutControls).getVisibility());
        assertTrue(view(R.id.btnCall).isEnabled());
    }

    ListView list() { return view(R.id.listView); }

    /**
     * Each row's titleView text followed by a comma, so every expected string ends with one.
     */
    String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            s.append(((TextView) row.findViewById(R.id.titleView)).getText()).append(',');
        }
        return s.toString();
    }

    @Test
    public void interpretersListTapOpensCall() throws Exception {
        signedInUser();
        tapMenu(R.id.nav_interpreters);
        waitForTitle("Interpreters");
        // The full list is alphabetical and each row's icon is the drawable el_<lowercase
        // name>_target.
        assertEquals("Arabic,Cantonese,Chinese,French,German,Greek,Hindi,Italian,Japanese,Korean,Mandarin,Persian,Polish,"
                + "Portuguese,Russian,Somali,Spanish,Tagalog,Thai,Urdu,Vietnamese,", rows());
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            String lang = ((TextView) row.findViewById(R.id.titleView)).getText().toString().toLowerCase();
            assertEquals("el_" + lang + "_target", imageName(row.findViewById(R.id.imgLang)));
        }
        // Position 4 is German in the list above, and its dial number is "1" followed by the
        // delegate's German number.
        list().performItemClick(null, 4, 4);
        waitForTitle("Call Interpreter");
        assertEquals("German", textOf(R.id.txtLanguage));
        assertEquals("1" + cici_appDelegate.callNumberGerman, ((cici_call) screen()).dialNumber);
    }

    /**
     * Calls showLocalLanguages directly, then waits until the spinner is gone and the list is
     * visible.
     */
    void showLocal() {
        ((cici_interpreters) screen()).showLocalLanguages();
        waitFor(() -> BT_activity_main.progressSpinner == null && list().getVisibility() == View.VISIBLE);
    }

    @Test
    public void localLanguagesFollowTheNearestCity() throws Exception {
        // Granting fine location lets BT_locationManager request updates instead of asking the
        // user.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signedInUser();
        tap(R.id.txtMoreLanguages);
        waitForTitle("Find Interpreters");
        showLocal();
        // With no fix yet the device has empty coordinates, and this order is shown.
        assertEquals("Spanish,Chinese,Tagalog,Vietnamese,French,German,Korean,Arabic,Russian,Italian,", rows());
        activity.onBackPressed();
        waitForTitle("Dashboard");
        // A GPS fix at 45.1, -93.0 makes the list change to a different set and order of
        // languages.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.1);
        fix.setLongitude(-93.0);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // onLocationChanged sets foundUpdatedLocation once the simulated fix reaches the listener.
        waitFor(() -> cici_appDelegate.foundUpdatedLocation);
        tap(R.id.txtMoreLanguages);
        waitForTitle("Find Interpreters");
        showLocal();
        assertEquals("Spanish,Somali,Vietnamese,Russian,Arabic,Chinese,French,Korean,", rows());
    }
}
