/*
 * Robolectric tests of start-up and sign-in. A normal start must land on the sign-in screen with
 * the spinner gone and the drawer unusable, and a server that hangs or is stopped must lead to the
 * offline screen. Signing in must reach the welcome screen and cache the user's guid, while bad
 * input is reported by toast and nobody is signed in.
 */
package com.oblatix;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartAndSignInTest extends AppHarness {
    private BT_user user() { return cici_appDelegate.rootApp.getRootUser(); }

    /**
     * The first dialog recorded since the last reset must be a dismissed ProgressDialog, with the
     * static spinner field cleared; ShadowDialog is reset before a relaunch so that index 0
     * belongs to that launch.
     */
    private void spinnerCameAndWent() {
        Dialog d = ShadowDialog.getShownDialogs().get(0);
        assertTrue(d instanceof ProgressDialog);
        assertFalse(d.isShowing());
        assertNull(BT_activity_main.progressSpinner);
    }

    /**
     * Clearing the toast shadow first means the wait ends only on a toast from this tap.
     */
    private String submitForToast() {
        ShadowToast.reset();
        tap(R.id.btnSubmit);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsSignInOrOffline() throws Exception {
        assertEquals("Sign-In Required", title());
        assertTrue(screen() instanceof cici_signIn);
        spinnerCameAndWent();
        assertNull(BT_activity_main.toolbar.getNavigationIcon());
        // Before sign-in there is no navigation icon, and a request to open the drawer must leave
        // it closed.
        BT_activity_main.openNavDrawer();
        assertFalse(BT_activity_main.mNavigationDrawer.isDrawerOpen(0));
        try (java.net.Socket hold = holdApi()) {
            launch();
            waitFor(() -> "Device Offline?".equals(title()), 25); // a server that never answers times out
        }
        assertFalse(BT_activity_main.dataIsLoading);
        api.stop();
        ShadowDialog.reset();
        launch();
        waitForTitle("Device Offline?");
        assertTrue(screen() instanceof cici_offline);
        spinnerCameAndWent();
        assertFalse(BT_activity_main.dataIsLoading);
        assertEquals("@2018 CiCi v1.4 (layout)", ((TextView) view(R.id.txtVersion)).getText().toString());
    }

    @Test
    public void signInAndForgot() throws Exception {
        createUser("ann@example.com", "secret1");
        tap(R.id.txtForgot);
        assertEquals("Reset Password", title());
        assertTrue(screen() instanceof cici_forgot);
        activity.onBackPressed();
        waitForTitle("Sign-In Required");
        signIn("ann@example.com", "secret1");
        assertTrue(screen() instanceof cici_welcome);
        assertTrue(user().getIsLoggedIn());
        assertEquals("Ann", user().getFirstName());
        assertNotNull(BT_activity_main.toolbar.getNavigationIcon());
        // Signing in writes the app config to this cache file, and that text must include the
        // signed-in user's guid.
        assertTrue(BT_fileManager.readTextFileFromCache("cachedAppConfig.txt").contains(user().getUserGuid()));
        assertNoPasswordInUrls();
    }

    @Test
    public void signInEndsAfterTheAppIsLeft() throws Exception {
        createUser("ann@example.com", "secret1");
        type(R.id.txtEmail, "ann@example.com");
        type(R.id.txtPassword, "secret1");
        try (java.net.Socket hold = holdApi()) {
            tap(R.id.btnSubmit);
            leaveApp();
        }
        waitFor(() -> user().getIsLoggedIn() && BT_activity_main.progressSpinner == null);
    }

    @Test
    public void signInMessages() throws Exception {
        createUser("ann@example.com", "secret1");
        // Each row holds an email, a password and the expected toast. A blank field adds its own
        // newline-ended line, while a wrong password and an unknown email both give "Sign-In
        // Invalid" with no newline, so the toast does not tell them apart.
        String[][] cases = {{"", "", "Sign-In Required\nPassword Required\n"}, {"ann@example.com", "", "Password Required\n"},
                {"", "secret1", "Sign-In Required\n"}, {"ann@example.com", "wrong", "Sign-In Invalid"}, {"bob@example.com", "secret1", "Sign-In Invalid"}};
        // Both fields are retyped on every pass, so no input carries over from the case before.
        for (String[] c : cases) {
            type(R.id.txtEmail, c[0]);
            type(R.id.txtPassword, c[1]);
            assertEquals(c[2], submitForToast());
            assertNull(BT_activity_main.progressSpinner);
            assertEquals("Sign-In Required", title());
            assertFalse(user().getIsLoggedIn());
        }
    }

    @Test
    public void offlinePaths() throws Exception {
        // With the API stopped, a sign-in is reported just as bad credentials are.
        api.stop();
        type(R.id.txtEmail, "ann@example.com");
        type(R.id.txtPassword, "secret1");
        assertEquals("Sign-In Invalid", submitForToast());
        assertNull(BT_activity_main.progressSpinner);
        tap(R.id.txtCreate);
        waitForTitle("Create Account");
        int[] ids = {R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail, R.id.txtMobileNumber, R.id.txtPassword, R.id.txtConfirmPassword};
        for (int id : ids) type(id, "x");
        ShadowDialog.reset();
        tap(R.id.btnSubmit);
        waitFor(() -> BT_activity_main.progressSpinner == null);
        // The progress dialog being the latest alert shows that no result alert followed the
        // spinner.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals("Create Account", title());
        assertFalse(user().getIsLoggedIn());
    }
}
