package com.oblatix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.oblatix.server.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/** Starts the app as its host does, against the API stand-in on 127.0.0.1, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ApiStandIn api;
    protected ActivityController<BT_activity_main> controller;
    protected BT_activity_main activity;

    @Before
    public void startApp() throws Exception {
        api = ApiStandIn.start();
        // Set before launch so that no request goes to the default URL.
        cici_appDelegate.appApiURL = api.url();
        launch();
        // Every test starts after the first load has finished and its spinner is gone.
        waitFor(() -> !BT_activity_main.dataIsLoading && BT_activity_main.progressSpinner == null);
    }

    /** Launches BT_activity_main as a new process would (its statics at their first values), without waiting. */
    protected void launch() throws Exception {
        // Statics outlive a test in the same JVM, so they are set back to their first values
        // before each launch.
        setStatic("isFirstLoad", true);
        setStatic("selNavIndex", -1);
        BT_activity_main.dataIsLoading = false;
        BT_activity_main.progressSpinner = null;
        controller = Robolectric.buildActivity(BT_activity_main.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private static void setStatic(String name, Object value) throws Exception {
        java.lang.reflect.Field f = BT_activity_main.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, giving background work time, until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10);
    }

    protected void waitFor(BooleanSupplier condition, int seconds) {
        // 10 seconds gives a deadline 10000 ms ahead. The 1000L keeps the product a long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Idling runs the main thread's posted work. Background threads keep running on their
            // own.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The message names the screen shown at timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen: " + title());
            // Polls every 10 ms.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected void waitForTitle(String title) {
        waitFor(() -> title.equals(title()));
    }

    protected String title() {
        return String.valueOf(BT_activity_main.toolbar.getTitle());
    }

    protected Object screen() {
        return BT_activity_main.mFragmentManager.findFragmentByTag("currentFrag");
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void tap(int id) {
        view(id).performClick();
        // Idles once so work posted by the click is done before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the stand-in's one worker on a silent connection: the app's requests wait until it is closed. */
    protected java.net.Socket holdApi() throws Exception {
        URL u = new URL(api.url());
        // This socket sends nothing and ties up the worker until the caller's try-with-resources
        // closes it.
        return new java.net.Socket(u.getHost(), u.getPort());
    }

    /** The user leaves the app (or turns the phone): the activity and its screens are destroyed. */
    protected void leaveApp() {
        // pause, stop, then destroy, the order the lifecycle requires.
        controller.pause().stop().destroy();
    }

    /** No request to the stand-in carried a password in its URL. */
    protected void assertNoPasswordInUrls() {
        // Lower-cased so "password" in any case fails the test.
        for (String r : api.requests()) org.junit.Assert.assertFalse(r, r.toLowerCase().contains("password"));
    }

    /** A test's own call to the stand-in, as another device would make it (its fields in a POST body). */
    protected String callApi(String command, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // i + 1 < length drops a trailing key that has no value.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Values are URL-encoded and keys are sent as given. The leading '&' leaves an empty
            // first field.
            body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // The command goes in the query string; the fields go in the body.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(api.url() + "/?command=" + command).openConnection();
        // setDoOutput makes the request a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    protected void createUser(String email, String password) throws Exception {
        callApi("userCreate", "firstName", "Ann", "lastName", "Lee", "email", email, "mobileCountryCode", "1",
                "mobile", "5550100", "password", password, "confirmPassword", password);
    }

    /** Signs in through the sign-in screen and waits for the dashboard. */
    protected void signIn(String email, String password) {
        type(R.id.txtEmail, email);
        type(R.id.txtPassword, password);
        tap(R.id.btnSubmit);
        waitForTitle("Dashboard");
    }

    protected void signedInUser() throws Exception {
        createUser("ann@example.com", "secret1");
        signIn("ann@example.com", "secret1");
    }

    /** Taps a row of the drawer's menu. */
    protected void tapMenu(int itemId) {
        android.support.design.widget.NavigationView nav = view(R.id.nav_view);
        // Each menu row carries its MenuItem as its tag, which is how the row is found.
        nav.findViewWithTag(nav.getMenu().findItem(itemId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest alert (not the spinner) as "title: message", or null. */
    protected String alert() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is left out; otherwise the spinner would
        // count as an alert.
        return d == null || d instanceof android.app.ProgressDialog ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    protected String textOf(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows, e.g. "perc_75". */
    protected String imageName(View image) {
        // Robolectric records which resource id a drawable was created from.
        return activity.getResources().getResourceEntryName(shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId());
    }

    /** The shown list's rows, each "title|subtitle". */
    protected java.util.List<String> listRows() {
        android.widget.ListView list = view(R.id.listView);
        java.util.List<String> r = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is built fresh from the adapter, so rows scrolled out of view are
            // included.
            View v = list.getAdapter().getView(i, null, list);
            r.add(((TextView) v.findViewById(R.id.txtTitle)).getText() + "|" + ((TextView) v.findViewById(R.id.txtSubtitle)).getText());
        }
        return r;
    }
}
