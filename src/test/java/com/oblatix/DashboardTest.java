/*
 * Drives the signed-in dashboard through the shared AppHarness. It checks the usage summary
 * against minutes seeded with api.setMinutes, then taps each language button and label through to
 * the call screen, and follows the other dashboard entries to their screens. Each visit ends with
 * back(), so the next tap starts from the dashboard again. Other tests feed simulated GPS fixes
 * before and after the fine-location grant, and walk a table of minute pairs through both the
 * dashboard and the drawer header, signing out between users.
 */
package com.oblatix;

import static com.oblatix.cici_appDelegate.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;

public class DashboardTest extends AppHarness {

    /**
     * Waiting for the dashboard title makes the caller's next tap start from a settled dashboard
     * rather than a screen still being replaced.
     */
    void back() {
        activity.onBackPressed();
        waitForTitle("Dashboard");
    }

    /**
     * Checks both the toolbar title and the class of the shown screen, then returns, so calls can
     * be chained.
     */
    void opens(int id, String title, Class<?> type) {
        tap(id);
        waitForTitle(title);
        assertTrue(type.isInstance(screen()));
        back();
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() throws Exception {
        createUser("ann@example.com", "secret1");
        api.setMinutes("ann@example.com", 15, 60);
        signIn("ann@example.com", "secret1");
        // 15 used against 60 shows 25%, the perc_25 donut and both minute counts.
        assertEquals("25%", textOf(R.id.viewStatsTxtPercent));
        assertEquals("perc_25", imageName(view(R.id.viewStatsDonut)));
        assertEquals("15 Minutes Used", textOf(R.id.viewStatsTxtUsed));
        assertEquals("60 Minutes Remaining", textOf(R.id.viewStatsTxtRemaining));
        // The four arrays are parallel by index: position i pairs a button, its label, the
        // expected language text and the number the call screen must dial.
        int[] btn = {R.id.btnSpanish, R.id.btnMandarin, R.id.btnVietnamese, R.id.btnSomali, R.id.btnKorean, R.id.btnRussian, R.id.btnJapanese, R.id.btnArabic};
        int[] lbl = {R.id.lblSpanish, R.id.lblMandarin, R.id.lblVietnamese, R.id.lblSomali, R.id.lblKorean, R.id.lblRussian, R.id.lblJapanese, R.id.lblArabic};
        String[] lang = {"Spanish", "Mandarin", "Vietnamese", "Somali", "Korean", "Russian", "Japanese", "Arabic"};
        String[] num = {callNumberSpanish, callNumberMandarin, callNumberVietnamese, callNumberSomali, callNumberKorean, callNumberRussian, callNumberJapanese, callNumberArabic};
        for (int i = 0; i < 8; i++) {
            assertEquals(lang[i], textOf(lbl[i]));
            for (int id : new int[]{btn[i], lbl[i]}) {
                tap(id);
                waitForTitle("Call Interpreter");
                cici_call call = (cici_call) screen();
                assertEquals(lang[i], call.txtLanguage.getText().toString());
                // The dial string is the language's number with a leading 1.
                assertEquals("1" + num[i], call.dialNumber);
                back();
            }
        }
        tap(R.id.btnCall);
        waitForTitle("Call Interpreter");
        assertEquals("All Languages", ((cici_call) screen()).txtLanguage.getText().toString());
        assertEquals("1" + callNumberOther, ((cici_call) screen()).dialNumber);
        back();
        opens(R.id.btnEmergency, "Emergency", cici_emergency.class);
        opens(R.id.txtMoreLanguages, "Find Interpreters", cici_interpreters.class);
        opens(R.id.viewStats, "Add Credit", cici_marketCredit.class);
    }

    @Test
    public void locationUpdatesStartOnceAllowed() throws Exception {
        signedInUser();
        // Sign-in must already have asked for fine location as the first requested permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.98);
        fix.setLongitude(-93.27);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Before the grant the fix is ignored, so after idling the main looper the stored latitude
        // is still empty.
        assertEquals("", rootApp.getRootDevice().getDeviceLatitude());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The pause and resume after the grant let the activity start listening; the second fix
        // then sets foundUpdatedLocation and the coordinates are stored as strings.
        controller.pause().resume();
        waitForTitle("Dashboard");
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> foundUpdatedLocation);
        assertEquals("44.98", rootApp.getRootDevice().getDeviceLatitude());
        assertEquals("-93.27", rootApp.getRootDevice().getDeviceLongitude());
    }

    @Test
    public void usagePercentLadderOnDashboardAndDrawer() throws Exception {
        // Each pair is minutes used and available for a fresh user, and want[i] is its percent
        // text and donut image: 45 of 60 gives 75% with perc_75, 1 of 60 gives 5% with perc_5, 0
        // of 60 gives 100%, and 0 of 0 shows 0% text with the perc_5 image.
        int[][] pairs = {{45, 60}, {30, 120}, {57, 60}, {13, 20}, {60, 60}, {0, 60}, {0, 0}, {1, 60}};
        String[] want = {"75% perc_75", "25% perc_25", "95% perc_95", "65% perc_65", "100% perc_100", "100% perc_100", "0% perc_5", "5% perc_5"};
        for (int i = 0; i < pairs.length; i++) {
            // at labels each assertion with its pair, so a failure names the row.
            String email = "u" + i + "@example.com", at = pairs[i][0] + "/" + pairs[i][1];
            createUser(email, "secret1");
            api.setMinutes(email, pairs[i][0], pairs[i][1]);
            signIn(email, "secret1");
            assertEquals(at, want[i], textOf(R.id.viewStatsTxtPercent) + " " + imageName(view(R.id.viewStatsDonut)));
            for (int k = 0; k < 2; k++) {
                // first the header sign-in set, then the activity's own refresh on resume
                assertEquals(at, want[i], textOf(R.id.txtPercent) + " " + imageName(view(R.id.imgDonut)));
                controller.pause().resume();
            }
            // Signing out returns to sign-in so the next user can be created and signed in.
            tapMenu(R.id.nav_signOut);
            waitForTitle("Sign-In Required");
        }
    }
}
