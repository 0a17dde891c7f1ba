/*
 * Covers the toolbar info icon and the notification screens. show() builds a BT_item from an id, a
 * type and JSON, hands it to a fragment and loads it titled News. It then waits until that
 * fragment is on screen and has a view. html() reads the HTML last loaded into the screen's web
 * view, where the message body goes.
 */
package com.oblatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class InfoTest extends AppHarness {
    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private String html() { return shadowOf((WebView) view(R.id.webView)).getLastLoadDataWithBaseURL().data; }

    private void show(BT_frag_base frag, String type, String json) throws Exception {
        BT_item item = new BT_item();
        item.setItemId("n1");
        item.setItemType(type);
        item.setJsonObject(new JSONObject(json));
        frag.setScreenData(item);
        BT_activity_main.loadFragmentWithTitle(frag, "News");
        waitFor(() -> screen() == frag && frag.getView() != null);
    }

    @Test
    public void infoIconOpensAboutAndBackReturns() throws Exception {
        // The icon opens the about screen and is hidden while that screen shows; back restores
        // sign-in and the icon.
        View icon = BT_activity_main.toolbar.findViewWithTag(101);
        icon.performClick();
        waitFor(() -> screen() instanceof cici_info);
        assertEquals("About CiCi", title());
        assertTrue(text(R.id.txtInfo).startsWith("CiCi puts travellers through to an interpreter"));
        assertEquals("@2018 CiCi v1.4 (layout)", text(R.id.txtVersion));
        assertNull(BT_activity_main.toolbar.findViewWithTag(101));
        activity.onBackPressed();
        waitForTitle("Sign-In Required");
        assertTrue(screen() instanceof cici_signIn);
        assertNotNull(BT_activity_main.toolbar.findViewWithTag(101));
    }

    @Test
    public void notificationScreens() throws Exception {
        cici_notification n = new cici_notification();
        show(n, "cici_notification", "{\"subject\":\"Storm\",\"dateStampUTC\":\"2018-05-01\",\"message\":\"<p>Stay in</p>\"}");
        // With a date stamp the date is shown as given.
        assertEquals("Storm", text(R.id.txtHeadline));
        assertEquals("2018-05-01", text(R.id.txtDate));
        assertTrue(html().contains("<p>Stay in</p>"));
        assertEquals("News", title());
        n = new cici_notification();
        show(n, "cici_notification", "{\"subject\":\"Hi\",\"infoText\":\"<b>Info</b>\",\"message\":\"<i>Msg</i>\"}");
        // Without a date stamp the date is hidden, and infoText is shown in place of message.
        assertEquals(View.GONE, view(R.id.txtDate).getVisibility());
        assertTrue(html().contains("<b>Info</b>") && !html().contains("Msg"));
        cici_popUpNotification p = new cici_popUpNotification();
        show(p, "cici_notification", "{\"notificationType\":\"welcome\",\"message\":\"<p>Welcome</p>\"}");
        // The pop-up retitles itself Notification; Continue moves on to a notification screen and
        // stores a non-empty first-launch date preference.
        assertEquals("Notification", title());
        assertTrue(html().contains("<p>Welcome</p>"));
        tap(R.id.btnContinue);
        waitFor(() -> screen() instanceof cici_notification);
        assertFalse(BT_strings.getPrefString("firstLaunchDate").isEmpty());
    }
}
