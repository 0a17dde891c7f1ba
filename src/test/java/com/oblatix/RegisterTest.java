/*
 * Robolectric tests of the account registration form, which each test opens from the sign-in
 * screen and drives through helpers inherited from AppHarness. fill types six values into the
 * form, and submit taps the button and returns the alert that answers it, which assertAlert checks
 * by title and message. The tests cover a duplicate email followed by success and sign-out, a
 * submit with the API stopped, a submit made just before the app is left, and the validation
 * messages.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegisterTest extends AppHarness {
    private Spinner countries() { return view(R.id.spinnerCountries); }

    private void openForm() {
        tap(R.id.txtCreate);
        waitForTitle("Create Account");
        assertTrue(screen() instanceof cici_register);
    }

    /**
     * Values map by position to first name, last name, email, mobile number, password and confirm
     * password; fewer than six throws ArrayIndexOutOfBoundsException, and any extra are ignored.
     */
    private void fill(String... v) {
        int[] ids = {R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail, R.id.txtMobileNumber, R.id.txtPassword, R.id.txtConfirmPassword};
        for (int i = 0; i < ids.length; i++) type(ids[i], v[i]);
    }

    private AlertDialog submit() {
        // Clearing first keeps an alert from an earlier submit from ending the wait below.
        ShadowAlertDialog.reset();
        tap(R.id.btnSubmit);
        // ProgressDialog is a subclass of AlertDialog, so while the request runs the latest alert
        // can be the spinner; only another kind of dialog counts as the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertAlert(AlertDialog d, String title, String message) {
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
    }

    @Test
    public void createAccount() throws Exception {
        createUser("taken@example.com", "pw");
        openForm();
        assertEquals(242, countries().getAdapter().getCount());
        assertEquals("United States", countries().getSelectedItem());
        waitFor(() -> "+1".equals(((TextView) view(R.id.txtMobileCountryCode)).getText().toString()));
        // The first entry's code is +93, and the stored user keeps it as "93" without the plus, as
        // checked after the successful submit.
        countries().setSelection(0);
        waitFor(() -> "+93".equals(((TextView) view(R.id.txtMobileCountryCode)).getText().toString()));
        fill("Bea", "Kim", "taken@example.com", "5550123", "pw2", "pw2");
        AlertDialog d = submit();
        assertAlert(d, "Registration Failed", "This email is already registered.");
        // The form stays filled in, so only the email is retyped before the second submit.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !d.isShowing());
        assertEquals("Create Account", title());
        type(R.id.txtEmail, "bea@example.com");
        assertAlert(submit(), "Registration Successful", "CiCi welcomes you. Use the top-left navigation icon to load features.");
        waitForTitle("Dashboard");
        BT_user u = cici_appDelegate.rootApp.getRootUser();
        assertTrue(u.getIsLoggedIn());
        assertEquals("93", u.getMobileCountryCode());
        assertNotNull(BT_activity_main.toolbar.getNavigationIcon());
        assertFalse(BT_activity_main.dataIsLoading);
        assertNoPasswordInUrls();
        assertTrue(callApi("userLogIn", "email", "bea@example.com", "password", "pw2").contains(u.getUserGuid()));
        tapMenu(R.id.nav_signOut);
        waitForTitle("Sign-In Required");
        // With the API stopped, the submit must end with the spinner cleared, no alert, no sign-in
        // and the form still open.
        api.stop();
        openForm();
        waitFor(() -> "+1".equals(textOf(R.id.txtMobileCountryCode)));
        fill("Cal", "Roe", "cal@example.com", "5550124", "pw3", "pw3");
        ShadowAlertDialog.reset();
        tap(R.id.btnSubmit);
        waitFor(() -> BT_activity_main.progressSpinner == null);
        assertNull(alert());
        assertFalse(u.getIsLoggedIn());
        assertEquals("Create Account", title());
    }

    @Test
    public void registerEndsAfterTheAppIsLeft() throws Exception {
        openForm();
        waitFor(() -> "+1".equals(textOf(R.id.txtMobileCountryCode)));
        fill("Bea", "Kim", "bea@example.com", "5550123", "pw2", "pw2");
        // The submit and leaveApp run while the socket from holdApi is open, and
        // try-with-resources closes it at the end of the block; registration must still finish
        // afterwards.
        try (java.net.Socket hold = holdApi()) {
            tap(R.id.btnSubmit);
            leaveApp();
        }
        waitFor(() -> cici_appDelegate.rootApp.getRootUser().getIsLoggedIn() && BT_activity_main.progressSpinner == null);
        assertFalse(BT_activity_main.dataIsLoading);
    }

    @Test
    public void registerMessages() throws Exception {
        openForm();
        waitFor(() -> "+1".equals(((TextView) view(R.id.txtMobileCountryCode)).getText().toString()));
        // A blank form lists one newline-ended line for each missing field except the email, and
        // the country code is absent because it was prefilled as +1.
        assertAlert(submit(), "Opps, we need more info",
                "First Name required\nLast Name required\nMobile Phone required\nPassword required\nConfirm Password required\n");
        fill("Bea", "Kim", "", "5550123", "pw2", "");
        type(R.id.txtMobileCountryCode, "");
        // Clearing the code and leaving the confirm password blank leaves just those two lines,
        // and the blank email is still not listed.
        assertAlert(submit(), "Opps, we need more info", "Mobile Country Code required\nConfirm Password required\n");
        type(R.id.txtConfirmPassword, "pw2");
        type(R.id.txtMobileCountryCode, "+1");
        // Once every other field is filled, the missing email is reported alone under another
        // title.
        assertAlert(submit(), "Registration Failed", "Email required");
        assertFalse(cici_appDelegate.rootApp.getRootUser().getIsLoggedIn());
        assertEquals("Create Account", title());
    }
}
