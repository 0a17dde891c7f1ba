/*
 * Signs in a user with seeded minutes, opens the navigation drawer through the toolbar's image
 * button, and checks its header, then visits each menu row and ends with sign-out. tapRow finds a
 * row by its title and clicks the view tagged with that menu item. It then waits until the screen
 * class and the title match and the progress spinner has cleared, so each step starts with no load
 * in flight. The sign-out step checks the cleared login, the cached config, the toolbar icon and
 * the back stack.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppHarness {
    /**
     * Clicks each ImageButton child of the toolbar, then requires the drawer to report open.
     */
    private void openDrawer() {
        android.widget.Toolbar t = BT_activity_main.toolbar;
        for (int i = 0; i < t.getChildCount(); i++) {
            if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
        }
        assertTrue(BT_activity_main.mNavigationDrawer.isDrawerOpen(0));
    }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private void tapRow(String rowTitle, String title, Class<?> type) {
        openDrawer();
        android.view.Menu m = ((android.support.design.widget.NavigationView) view(R.id.nav_view)).getMenu();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).getTitle().toString().equals(rowTitle)) view(R.id.nav_view).findViewWithTag(m.getItem(i)).performClick();
        }
        // The spinner check keeps the next tapRow from opening the drawer while the new screen is
        // still loading; the drawer must also have closed itself.
        waitFor(() -> type.isInstance(screen()) && title.equals(title()) && BT_activity_main.progressSpinner == null);
        assertFalse(BT_activity_main.mNavigationDrawer.isDrawerOpen(0));
    }

    @Test
    public void drawerHeaderMenuAndSignOut() throws Exception {
        createUser("ann@example.com", "secret1");
        api.setMinutes("ann@example.com", 30, 120);
        signIn("ann@example.com", "secret1");
        openDrawer();
        // 30 used of 120 gives 25% and the perc_25 drawable in the header.
        assertEquals("Ann Lee", text(R.id.txtUserName));
        assertEquals("25%", text(R.id.txtPercent));
        assertEquals("30 Minutes Used", text(R.id.txtUsed));
        assertEquals("120 Minutes Remaining", text(R.id.txtRemaining));
        assertEquals(R.drawable.perc_25, shadowOf(((ImageView) view(R.id.imgDonut)).getDrawable()).getCreatedFromResId());
        // The header's user and stats areas open the account and add-credit screens.
        view(R.id.hdrUser).performClick();
        waitFor(() -> screen() instanceof cici_account);
        assertEquals("Account", title());
        openDrawer();
        view(R.id.hdrStats).performClick();
        waitFor(() -> screen() instanceof cici_marketCredit);
        assertEquals("Add Credit", title());
        tapRow("Emergency", "Emergency", cici_emergency.class);
        tapRow("Interpreters", "Interpreters", cici_interpreters.class);
        // Here the row title and the screen title differ.
        tapRow("US Embassies", "U.S. Embassies", cici_embassies_map.class);
        tapRow("Travel Advisories", "Travel Advisories", cici_advisories.class);
        tapRow("Account", "Account", cici_account.class);
        tapRow("Redeem Promo Code", "Redeem Promo Code", cici_promoCode.class);
        tapRow("Dashboard", "Dashboard", cici_welcome.class);
        android.view.Menu m = ((android.support.design.widget.NavigationView) view(R.id.nav_view)).getMenu();
        // After returning to the dashboard, only the first row stays checked; the row title serves
        // as the failure message.
        for (int i = 0; i < m.size(); i++) assertEquals(m.getItem(i).getTitle().toString(), i == 0, m.getItem(i).isChecked());
        tapRow("Sign Out", "Sign-In Required", cici_signIn.class);
        assertEquals("You have been signed out", ShadowToast.getTextOfLatestToast());
        assertFalse(cici_appDelegate.rootApp.getRootUser().getIsLoggedIn());
        // Sign-out leaves an empty JSON object as the cached app config.
        assertEquals("{}", BT_fileManager.readTextFileFromCache("cachedAppConfig.txt"));
        assertNull(BT_activity_main.toolbar.getNavigationIcon());
        // With no navigation icon, opening the drawer directly must do nothing, and the back stack
        // must be empty.
        BT_activity_main.openNavDrawer();
        assertFalse(BT_activity_main.mNavigationDrawer.isDrawerOpen(0));
        assertEquals(0, BT_activity_main.mFragmentManager.getBackStackEntryCount());
    }
}
