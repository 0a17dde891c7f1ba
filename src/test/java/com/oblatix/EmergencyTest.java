/*
 * Tests the emergency screen. Contacts come from the system contact picker, which a test content
 * provider answers, and they are saved to the emergency.txt cache as a contacts array. Opening the
 * screen from the dashboard with contacts saved starts a countdown from 5, which the main looper's
 * clock runs down. When it ends, the server is asked to text each contact with the user's name and
 * last location; if the server fails, an error alert is shown instead. Tests register the provider
 * before each run, add contacts with pick, and start the countdown with reopen.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** Job 7: emergency contacts from the phone's contact picker, the countdown and the alerts. */
public class EmergencyTest extends AppHarness {
    /**
     * Rows served by Phones; a row's index is the ID at the end of the picked URI. The names and
     * numbers carry quotes, spaces, brackets and a plus sign that the saved JSON and the sent
     * texts must handle.
     */
    static final String[][] PEOPLE = {{"Bob Ray", "(555) 123-4567"}, {"Cy \"Doc\" O'Neil", "+44 20 7946 0000"},
            {"Dee", "555-0199"}, {"Eve", "5550101"}, {"Fay", "5550102"}, {"Gus", "5550103"}};

    /** The phone's contacts: a picked phone's URI ends with its index in PEOPLE. */
    public static class Phones extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            // ContentUris.parseId reads the trailing ID, so a URI ending in 1 yields the second
            // row; an ID outside 0 to 5 throws.
            c.addRow(PEOPLE[(int) ContentUris.parseId(uri)]);
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void phone() {
        // Registers Phones under the contacts authority, so the screen's query of the picked URI
        // reaches it.
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
    }

    /** Add Contact, then the picker (the activity pauses meanwhile) answers with PEOPLE[i]. */
    void pick(int i) {
        tap(R.id.btnAddContact);
        // The Add Contact tap must have started a pick from phone numbers.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // Pausing before the result and resuming after it matches the picker covering the
        // activity; the idle runs work posted by the result.
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, i)));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void removeRow(int i, boolean yes) {
        ((ListView) view(R.id.listView)).performItemClick(null, i, i);
        assertEquals("Remove Contact?: Long press (press and hold) a row to remove a contact", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, second by second (the countdown reposts each second). */
    void seconds(int s) {
        // Advancing one second at a time lets each reposted tick run before the clock moves on.
        for (int i = 0; i < s; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Back to the dashboard and its Emergency button again: the countdown starts. */
    void reopen() {
        activity.onBackPressed();
        waitForTitle("Dashboard");
        tap(R.id.btnEmergency);
        waitFor(() -> view(R.id.layoutCounter) != null && view(R.id.layoutCounter).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.layoutList).getVisibility());
        assertEquals("5", counter());
    }

    String counter() {
        return String.valueOf(((TextView) view(R.id.txtCounter)).getText());
    }

    @Test
    public void contactsAlertedWithLocation() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signedInUser();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // The fix arrives after the grant, so the alert text carries these coordinates.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        tap(R.id.btnEmergency);
        waitForTitle("Emergency");
        assertEquals(List.of(), listRows());
        for (int i = 0; i < 3; i++) pick(i);
        // While the screen stays open after picking, the countdown stays hidden; removing row 2
        // drops the third contact.
        assertEquals(View.GONE, view(R.id.layoutCounter).getVisibility());
        removeRow(2, true);
        assertEquals(List.of("Bob Ray|(555) 123-4567", "Cy \"Doc\" O'Neil|+44 20 7946 0000"), listRows());
        reopen();
        // Six seconds take the countdown from 5 past zero, so the alert is sent and the list shows
        // again.
        seconds(6);
        waitFor(() -> "Alerts Sent: CiCi sent each of your Emergency Conacts an SMS.".equals(alert()));
        assertEquals(View.VISIBLE, view(R.id.layoutList).getVisibility());
        String text = ": CiCi emergency alert from Ann Lee at 48.85,2.35";
        // Numbers are sent with spaces, brackets and dashes dropped but the plus kept, so (555)
        // 123-4567 becomes 5551234567.
        assertEquals(List.of("5551234567" + text, "+442079460000" + text), api.sentTexts());
    }

    @Test
    public void contactsSavedLoadedRemovedAtMostSix() throws Exception {
        signedInUser();
        tap(R.id.btnEmergency);
        waitForTitle("Emergency");
        for (int i = 0; i < 6; i++) pick(i);
        JSONArray saved = new JSONObject(BT_fileManager.readTextFileFromCache("emergency.txt")).getJSONArray("contacts");
        assertEquals(6, saved.length());
        assertEquals(PEOPLE[1][0], saved.getJSONObject(1).getString("name"));
        assertEquals(PEOPLE[5][1], saved.getJSONObject(5).getString("number"));
        // With six saved, a further tap only shows the maximum alert and starts no picker.
        tap(R.id.btnAddContact);
        assertEquals("Maximum: Remove an Emergency Contact before adding another one.", alert());
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(next != null && Intent.ACTION_PICK.equals(next.intent.getAction()));
        // Declining keeps all six; confirming removes the first, so the second person moves to
        // index 0 of the saved array.
        removeRow(0, false);
        assertEquals(6, listRows().size());
        removeRow(0, true);
        saved = new JSONObject(BT_fileManager.readTextFileFromCache("emergency.txt")).getJSONArray("contacts");
        assertEquals(5, saved.length());
        assertEquals(PEOPLE[1][0], saved.getJSONObject(0).getString("name"));
        reopen();
        assertEquals(5, listRows().size());
        assertEquals("Cy \"Doc\" O'Neil|+44 20 7946 0000", listRows().get(0));
        assertEquals("Gus|5550103", listRows().get(4));
    }

    @Test
    public void countdownCancelsAndUnreachableServerAlerts() throws Exception {
        signedInUser();
        tap(R.id.btnEmergency);
        waitForTitle("Emergency");
        pick(0);
        reopen();
        seconds(2);
        String shown = counter();
        // After two seconds the count has dropped but not reached zero.
        assertTrue(shown, shown.matches("[1-4]"));
        tap(R.id.btnCancelAlert);
        assertEquals(View.VISIBLE, view(R.id.layoutList).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutCounter).getVisibility());
        seconds(10);
        // Ten more seconds leave the count unchanged, so cancelling stopped the ticks, and nothing
        // was sent.
        assertEquals(shown, counter());
        assertNull(BT_activity_main.progressSpinner);
        assertEquals(List.of(), api.sentTexts());
        // One non-JSON reply and one error-status reply, each served once, must both end in the
        // same error alert with the list shown again.
        String[] faults = {"Service Unavailable", "{\"response\":{\"status\":\"error\",\"resultsData\":{\"message\":\"Please sign in again.\"}}}"};
        for (String fault : faults) {
            api.replyOnce("userSendAlerts", fault);
            ShadowAlertDialog.reset();
            reopen();
            seconds(6);
            waitFor(() -> String.valueOf(alert()).startsWith("Error Alerting Contacts: There was an error sending"));
            assertEquals(View.VISIBLE, view(R.id.layoutList).getVisibility());
            assertEquals(View.GONE, view(R.id.layoutCounter).getVisibility());
        }
        // With the server stopped, the request fails and the spinner is cleared.
        api.stop();
        ShadowAlertDialog.reset();
        reopen();
        seconds(6);
        waitFor(() -> String.valueOf(alert()).startsWith("Error Alerting Contacts: There was an error sending"));
        assertNull(BT_activity_main.progressSpinner);
    }

    @Test
    public void alertRequestEndsAfterTheAppIsLeft() throws Exception {
        signedInUser();
        tap(R.id.btnEmergency);
        waitForTitle("Emergency");
        pick(0);
        reopen();
        // The held socket keeps the alert request open while the countdown ends and the app is
        // left; stopping the server and closing the socket let it end, after which the spinner
        // must clear.
        java.net.Socket hold = holdApi();
        seconds(6);
        leaveApp();
        api.stop();
        hold.close();
        waitFor(() -> BT_activity_main.progressSpinner == null);
    }
}
