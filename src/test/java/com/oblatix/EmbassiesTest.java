/*
 * Checks the embassies screens. The map adds a text view for each embassy city into the map
 * fragment's view. The toolbar button tagged 101 switches from the map to the list, and on the
 * list the same button reloads it from the server. Both a pin's dialog and a list row lead to a
 * web view titled with the city. The data is cached as embassies.txt, so a seeded cache shows
 * first, and a list refresh changes what the map shows afterwards. Another test runs without a
 * maps key and leaves the app while a reload is held open.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 8: the embassies map (a pin per embassy) and list, each leading to an embassy's web page. */
public class EmbassiesTest extends AppHarness {

    /** The map's pin (a view showing the city) for a city, or null. */
    View pin(String city) {
        // Returns null until the fragment has a view, so waitFor can poll it.
        ViewGroup map = (ViewGroup) ((cici_embassies_map) screen()).mapFragment.getView();
        for (int i = 0; map != null && i < map.getChildCount(); i++) {
            View v = map.getChildAt(i);
            if (v instanceof TextView && city.equals(((TextView) v).getText().toString())) return v;
        }
        return null;
    }

    void assertWebPage(String city, String url) {
        waitFor(() -> screen() instanceof BT_webView);
        assertEquals(city, title());
        // The URL is the last one loaded into the screen's web view.
        assertEquals(url, shadowOf(((BT_webView) screen()).webView).getLastLoadedUrl());
    }

    @Test
    public void mapPinOpensEmbassyPage() throws Exception {
        signedInUser();
        tapMenu(R.id.nav_embassies);
        waitForTitle("U.S. Embassies");
        // Waiting for Ottawa plus a cleared spinner means the server's embassies are loaded before
        // the other cities are checked.
        waitFor(() -> pin("Ottawa") != null && BT_activity_main.progressSpinner == null);
        for (String city : new String[]{"London", "Paris", "Berlin", "Tokyo"}) assertNotNull(city, pin(city));
        pin("Paris").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The pin opens a dialog titled with the embassy name; its positive button leads to the
        // embassy page.
        assertEquals("U.S Embassy Paris", shadowOf(d).getTitle().toString());
        Button more = d.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("More", more.getText().toString());
        more.performClick();
        assertWebPage("Paris", "https://fr.usembassy.gov/");
    }

    @Test
    public void noMapAndLeavingWhileLoading() throws Exception {
        // a phone without a maps key: the map is never asked for
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.maps.v2.API_KEY");
        signedInUser();
        tapMenu(R.id.nav_embassies);
        // Without a key no map fragment is created, but the embassy data is still fetched and
        // cached.
        waitFor(() -> BT_fileManager.doesCachedFileExist("embassies.txt") && BT_activity_main.progressSpinner == null);
        assertNull(((cici_embassies_map) screen()).mapFragment);
        BT_activity_main.toolbar.findViewWithTag(101).performClick();
        waitFor(() -> screen() instanceof cici_embassies && listRows().size() == 5);
        // The socket from holdApi stays open while the reload is requested and the app is left;
        // closing it at the end of the block lets the request end, after which the spinner must be
        // gone.
        try (java.net.Socket hold = holdApi()) {
            BT_activity_main.toolbar.findViewWithTag(101).performClick();
            leaveApp();
        }
        waitFor(() -> BT_activity_main.progressSpinner == null);
    }

    @Test
    public void listRefreshesAndOpensEmbassyPage() throws Exception {
        signedInUser();
        // Seeds a one-embassy cache, so the first map and list come from it rather than from the
        // server.
        BT_fileManager.saveTextFileToCache("{\"response\":{\"resultsData\":{\"embassies\":[{\"guid\":\"e9\",\"city\":\"Old Town\","
                + "\"latitude\":\"10.0000\",\"longitude\":\"10.0000\",\"dataURL\":\"https://old.example/\"}]}}}", "embassies.txt");
        tapMenu(R.id.nav_embassies);
        waitFor(() -> pin("Old Town") != null);
        BT_activity_main.toolbar.findViewWithTag(101).performClick();
        waitFor(() -> screen() instanceof cici_embassies);
        assertEquals("U.S. Embassies", title());
        assertEquals(List.of("U.S. Embassy|Old Town"), listRows());
        // On the list the same button refreshes it, replacing the single cached row with the
        // server's five; row 3 is Tokyo.
        BT_activity_main.toolbar.findViewWithTag(101).performClick();
        waitFor(() -> listRows().size() == 5 && BT_activity_main.progressSpinner == null);
        assertEquals("U.S. Embassy|Tokyo", listRows().get(3));
        activity.onBackPressed();
        waitFor(() -> screen() instanceof cici_embassies_map && pin("Tokyo") != null);
        // Back on the map, the cached city is gone and the refreshed ones show, so the map reads
        // the updated cache.
        assertNull(pin("Old Town"));
        BT_activity_main.toolbar.findViewWithTag(101).performClick();
        waitFor(() -> screen() instanceof cici_embassies && listRows().size() == 5);
        ((ListView) view(R.id.listView)).performItemClick(null, 3, 3);
        assertWebPage("Tokyo", "https://jp.usembassy.gov/");
    }
}
