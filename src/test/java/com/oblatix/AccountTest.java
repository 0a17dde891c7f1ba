/*
 * Drives the Account screen end to end against the test API, checking that the form is filled from
 * the signed-in user and that saving updates the root user, the cached config and the server. It
 * also checks that each refusal or failure shows its own alert and clears the spinner.
 */
package com.oblatix;

import static org.junit.Assert.*;

import android.widget.Spinner;

import org.junit.Test;

import java.util.List;

public class AccountTest extends AppHarness {

    /**
     * Each test starts with Ann Lee signed in, created with country code 1 and mobile 5550100.
     */
    void openAccount() throws Exception {
        signedInUser();
        tapMenu(R.id.nav_account);
        waitForTitle("Account");
    }

    void save(String expectedAlert) {
        tap(R.id.btnSubmit);
        // Waits, at most ten seconds, until the latest non-spinner alert reads exactly "title:
        // message".
        waitFor(() -> expectedAlert.equals(alert()));
    }

    @Test
    public void accountFormIsPrefilledAndSaves() throws Exception {
        openAccount();
        assertEquals("Ann Lee ann@example.com 5550100", textOf(R.id.txtFirstName) + " " + textOf(R.id.txtLastName) + " "
                + textOf(R.id.txtEmail) + " " + textOf(R.id.txtMobileNumber));
        // Country code "1" selects United States, and the code field may show a leading "+", so it
        // is stripped before comparing.
        assertEquals("United States", ((Spinner) view(R.id.spinnerCountries)).getSelectedItem());
        assertEquals("1", textOf(R.id.txtMobileCountryCode).replace("+", ""));
        type(R.id.txtFirstName, "Anna");
        type(R.id.txtPassword, "newpass");
        type(R.id.txtConfirmPassword, "newpass");
        save("Saved: Your account information has been updated.");
        assertEquals("Anna", cici_appDelegate.rootApp.getRootUser().getFirstName());
        // Saving must also write the new first name into the cached config data file.
        assertTrue(BT_fileManager.readTextFileFromCache(cici_appDelegate.cachedConfigDataFileName).contains("\"firstName\":\"Anna\""));
        List<String> requests = api.requests();
        assertEquals("POST /api/", requests.get(requests.size() - 1)); // no password or session token in the URL
        assertNoPasswordInUrls();
        // Signing in from outside with the new password shows the server stored both changes.
        assertTrue(callApi("userLogIn", "email", "ann@example.com", "password", "newpass").contains("\"firstName\":\"Anna\""));
        cici_appDelegate.rootApp.getRootUser().setMobileCountryCode("+33"); // a server may keep the "+"
        // Leaving and reopening Account rebuilds the form from the root user, so "+33" must select
        // France and show as it is.
        tapMenu(R.id.nav_dashboard);
        waitForTitle("Dashboard");
        tapMenu(R.id.nav_account);
        waitForTitle("Account");
        assertEquals("France", ((Spinner) view(R.id.spinnerCountries)).getSelectedItem());
        waitFor(() -> "+33".equals(textOf(R.id.txtMobileCountryCode)));
    }

    @Test
    public void accountRefusalsAndOffline() throws Exception {
        // A second account makes bob's address a duplicate when Ann tries to take it.
        createUser("bob@example.com", "secret2");
        openAccount();
        type(R.id.txtFirstName, "");
        type(R.id.txtMobileNumber, "");
        save("Opps, we need more info: First Name required\nMobile Phone required\n");
        type(R.id.txtFirstName, "Ann");
        type(R.id.txtMobileNumber, "5550100");
        type(R.id.txtEmail, "bob@example.com");
        save("Error Saving: This email is already registered.");
        type(R.id.txtEmail, "ann@example.com");
        type(R.id.txtPassword, "one1");
        type(R.id.txtConfirmPassword, "two2");
        save("Error Saving: The passwords do not match.");
        // The mismatched passwords left the old password in place on the server.
        assertTrue(callApi("userLogIn", "email", "ann@example.com", "password", "secret1").contains("ann@example.com"));
        // A single non-JSON reply to userUpdate must give the generic could-not-be-saved alert.
        api.replyOnce("userUpdate", "<html>502 Bad Gateway</html>");
        save("Error Saving: Your account information could not be saved. Please try again.");
        // With the server stopped the save cannot connect, and the spinner must still be dismissed
        // afterwards.
        api.stop();
        save("Changes not saved: Something went wrong while trying connecting to the network. Make sure your device is online then try again.");
        assertNull(BT_activity_main.progressSpinner);
    }
}
