/*
 * Checks that the advisories screen first lists what is cached in cici_advisories.txt, replaces it
 * from the API on the toolbar refresh and opens an advisory as a built HTML page. It also checks
 * that the spinner goes away when the user leaves during a refresh.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

import java.util.List;

/** Job 9: the travel advisories list with refresh, and an advisory's page. */
public class AdvisoriesTest extends AppHarness {

    @Test
    public void listRefreshesAndOpensAdvisory() throws Exception {
        signedInUser();
        // One cached advisory in the API's response shape, so the first list comes from the file
        // rather than the network.
        BT_fileManager.saveTextFileToCache("{\"response\":{\"resultsData\":{\"travelAlerts\":[{\"guid\":\"a0\","
                + "\"title\":\"Old advisory\",\"pubDate\":\"2016-01-01\",\"html\":\"<p>old</p>\"}]}}}", "cici_advisories.txt");
        tapMenu(R.id.nav_advisories);
        waitForTitle("Travel Advisories");
        assertEquals(List.of("Old advisory|2016-01-01"), listRows());
        // The toolbar view tagged 101 starts the refresh, and the wait needs both the three server
        // rows and a dismissed spinner.
        BT_activity_main.toolbar.findViewWithTag(101).performClick();
        waitFor(() -> listRows().size() == 3 && BT_activity_main.progressSpinner == null);
        assertEquals("France - Level 2: Exercise Increased Caution|2024-06-25", listRows().get(1));
        ((ListView) view(R.id.listView)).performItemClick(null, 1, 1);
        waitForTitle("Travel Advisory");
        // The page is loaded as data with a base URL, so its HTML is read back from the WebView's
        // shadow.
        String page = shadowOf(((cici_advisory) screen()).webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<div class='title'>France - Level 2: Exercise Increased Caution</div>"));
        assertTrue(page, page.contains("<div class='pubDate'>2024-06-25</div>"));
        assertTrue(page, page.contains("<p>Exercise increased caution in France due to terrorism and civil unrest.</p>"));
        assertNull(BT_activity_main.progressSpinner);
        activity.onBackPressed();
        waitForTitle("Travel Advisories");
        // The held socket keeps the server's one worker busy, so the refresh hangs, and leaving
        // the app must still clear the spinner once the socket closes.
        try (java.net.Socket hold = holdApi()) {
            BT_activity_main.toolbar.findViewWithTag(101).performClick();
            leaveApp();
        }
        waitFor(() -> BT_activity_main.progressSpinner == null);
    }
}
