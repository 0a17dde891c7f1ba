/*
 * Tests promo codes and the add-credit screens for a user whose minutes are seeded through the
 * harness's api. A code is first checked with Get Info, which reveals the redeem section, and then
 * redeemed. The drawer header's used, remaining and percent values show whether minutes were
 * added. send() types the code, taps a button and waits for the spinner to clear, so the alert it
 * leaves is final. The credit test lists the bundles, opens a purchase screen and cancels, then
 * submits and waits for the failure alert.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

public class PromoAndCreditTest extends AppHarness {

    /**
     * Creates the account and seeds its used and available minutes before signing in, so the
     * header shows them.
     */
    void signedIn(int used, int available) throws Exception {
        createUser("ann@example.com", "secret1");
        api.setMinutes("ann@example.com", used, available);
        signIn("ann@example.com", "secret1");
    }

    void openPromo() {
        tapMenu(R.id.nav_promoCode);
        waitForTitle("Redeem Promo Code");
        assertEquals(View.GONE, view(R.id.layoutRedeem).getVisibility());
    }

    void send(int button, String code) {
        type(R.id.txtPromoCode, code);
        tap(button);
        waitFor(() -> BT_activity_main.progressSpinner == null);
    }

    String header() {
        return textOf(R.id.txtUsed) + ", " + textOf(R.id.txtRemaining) + ", " + textOf(R.id.txtPercent) + " " + imageName(view(R.id.imgDonut));
    }

    @Test
    public void promoCodeInfoThenRedeemAddsMinutes() throws Exception {
        signedIn(15, 30);
        openPromo();
        tap(R.id.btnGetInfo);
        assertEquals("Opps, we need more info: Promo Code required\n", alert());
        api.addPromoCode("TRAVEL30", "Thirty free minutes", 30);
        // Lower-case input still matches the stored upper-case code.
        send(R.id.btnGetInfo, "travel30");
        assertEquals("OK: You entered a valid Promo Code, press the Redeem button to add 30 minutes to your account.", alert());
        assertEquals(View.VISIBLE, view(R.id.layoutRedeem).getVisibility());
        assertEquals("Thirty free minutes Minutes: 30", textOf(R.id.txtPromoDesc) + " " + textOf(R.id.txtMinuteValue));
        send(R.id.btnRedeem, "travel30");
        assertEquals("Success: Your account has been updated.", alert());
        assertEquals(View.GONE, view(R.id.layoutRedeem).getVisibility());
        // 30 minutes added to 30 available gives 60 remaining, and 15 used of 60 gives 25%.
        assertEquals("15 Minutes Used, 60 Minutes Remaining, 25% perc_25", header());
    }

    @Test
    public void promoRefusesUnknownCodeAndSecondRedeem() throws Exception {
        signedIn(0, 0);
        openPromo();
        api.addPromoCode("TRAVEL30", "Thirty free minutes", 30);
        send(R.id.btnGetInfo, "TRAVEL30");
        // Checking a valid code and then an unknown one ends on the not-valid alert.
        send(R.id.btnGetInfo, "NOPE");
        assertEquals("Something isn't right?: The promo code is not valid.", alert());
        // A non-JSON reply to the info call gets its own alert and keeps the redeem section
        // hidden.
        api.replyOnce("getPromoCodeInfo", "<html>502 Bad Gateway</html>");
        send(R.id.btnGetInfo, "TRAVEL30");
        assertEquals("Something isn't right?: Your promo code could not be checked. Please try again.", alert());
        assertEquals(View.GONE, view(R.id.layoutRedeem).getVisibility());
        // Redeem still goes out with the typed code while the section is hidden; starting from 0
        // of 0, it leaves 30 remaining and 100%.
        send(R.id.btnRedeem, "TRAVEL30");
        assertEquals("0 Minutes Used, 30 Minutes Remaining, 100% perc_100", header());
        // A second redeem of the same code is refused, and the header is unchanged.
        send(R.id.btnRedeem, "TRAVEL30");
        assertEquals("Something isn't right?: You already redeemed this promo code.", alert());
        assertEquals("0 Minutes Used, 30 Minutes Remaining, 100% perc_100", header());
        // Signing in directly through the API confirms the server also holds 30 available minutes.
        assertTrue(callApi("userLogIn", "email", "ann@example.com", "password", "secret1").contains("\"accountMinutesAvail\":\"30\""));
        api.addPromoCode("TRAVEL10", "Ten free minutes", 10);
        send(R.id.btnGetInfo, "TRAVEL10");
        // The server is stopped after a successful check, so redeem fails with a Promo Code Error
        // alert and the header stays the same.
        api.stop();
        send(R.id.btnRedeem, "TRAVEL10");
        assertTrue(alert(), alert().startsWith("Promo Code Error: "));
        assertEquals("0 Minutes Used, 30 Minutes Remaining, 100% perc_100", header());
    }

    @Test
    public void addCreditBundlesPurchaseFailsAndCancelGoesBack() throws Exception {
        signedIn(1, 60);
        tap(R.id.viewStats);
        waitForTitle("Add Credit");
        // 1 used of 60 shows 5% with the perc_5 donut.
        assertEquals("5% perc_5 1 Minutes Used 60 Minutes Remaining", textOf(R.id.viewStatsTxtPercent) + " "
                + imageName(view(R.id.viewStatsDonut)) + " " + textOf(R.id.viewStatsTxtUsed) + " " + textOf(R.id.viewStatsTxtRemaining));
        ListView list = view(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so all seven are read whether or not they
            // are on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.txtTitle)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.txtSubtitle)).getText()).append(';');
        }
        assertEquals("9.99 3 Minute Bundle;14.99 5 Minute Bundle;29.99 10 Minute Bundle;74.99 25 Minute Bundle;"
                + "149.99 50 Minute Bundle;229.99 75 Minute Bundle;299.99 100 Minute Bundle;", rows.toString());
        // Row 2 is the 10 minute bundle at 29.99.
        list.performItemClick(null, 2, 2);
        waitForTitle("In App Purchase");
        assertEquals("10 Minute Bundle Purchase for $29.99", textOf(R.id.txtProductInfo) + " " + textOf(R.id.btnSubmit));
        tap(R.id.btnCancel);
        waitForTitle("Add Credit");
        ((ListView) view(R.id.listView)).performItemClick(null, 6, 6);
        waitForTitle("In App Purchase");
        tap(R.id.btnSubmit);
        // Submit shows a spinner; after four seconds on the main looper's clock the purchase
        // reports failure, the spinner is gone and the screen returns to Add Credit.
        assertNotNull(BT_activity_main.progressSpinner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(alert().startsWith("Purchase Failed: You were not charged"));
        assertNull(BT_activity_main.progressSpinner);
        waitForTitle("Add Credit");
    }
}
