package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StravaTest {
    /**
     * Connect from the Strava tab: the browser opens the site's authorize page, which sends it back
     * to the app's address with a code; the app, opened there, trades the code for tokens. A stored
     * run shared to the site is then uploaded as a TCX file, which the site reads.
     */
    @Test
    public void connectAndUpload() throws Exception {
        StandInServer.startActivitySite();
        // A browser, as a device has.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The filter takes https VIEW intents, so the authorize page link the app starts resolves
        // to this browser activity.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.Strava, top, false);
        top = StartAppTest.follow(top);
        assertEquals(StravaActivity.class, top.getClass());

        // Each row's texts are wrapped in newlines, so only a row with a whole line equal to the
        // localized Strava tab title matches, and that row's checkbox is clicked.
        TableView rows = StoredRun.find(top.getWindow().getDecorView(), TableView.class);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            if (("\n" + StoredRun.texts(row)).contains("\n" + AppUtils.localize("TabStrava") + "\n")) {
                StoredRun.find(row, ToggleCheckBox.class).performClick();
            }
        }
        StoredRun.tap(top.getWindow().getDecorView(), null); // the connect button's image
        RecordRunTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.localize("StravaConnect")).performClick();
        // The app's started intent is the authorize page; its authority must equal siteHost,
        // showing that the app read the stravaHost setting.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StandInServer.siteHost, page.getData().getEncodedAuthority());

        // The browser loads the page and follows its redirect to the app.
        HttpURLConnection c = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // Redirects are not followed so that the 302 and its Location, the app's own address
        // carrying the code, can be checked and passed on as a VIEW intent.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
        Activity splash = Robolectric.buildActivity(SplashAppSchemeActivity.class, back).setup().get();
        // Idling lets the scheme splash forward to its next activity; the token exchange with the
        // site is then polled for up to 20 s.
        StartAppTest.idle(5);
        StartAppTest.follow(splash);
        assertTrue(StandInServer.await(StravaLink::hasAccessToken));
        assertEquals("Test Athlete", StravaLink.getUsername());

        // A stored run is added and its share screen is opened through the target that
        // ShareActivity gives for that run ID.
        int runID = StoredRun.add();
        ShareActivity.getViewTarget(runID).getTarget().launch(top);
        top = StartAppTest.follow(top);
        assertEquals(ShareActivity.class, top.getClass());
        // The options menu is filled into a PopupMenu's menu, so its Post item can be tapped
        // without an action bar.
        android.view.Menu menu = new android.widget.PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreateOptionsMenu(menu);
        DevicesTest.tap(menu, "Post");
        File state = new File(StandInServer.data, "activity_site.json");
        assertTrue(StandInServer.await(() -> uploads(state).length() > 0));
        JSONObject upload = uploads(state).getJSONObject(0);
        assertTrue(upload.isNull("error"));
        assertEquals("tcx", upload.getString("data_type"));
        assertTrue(upload.getJSONObject("activity").getInt("points") > 100);
    }

    /** The uploads that the activity site's stand-in keeps. */
    static JSONArray uploads(File state) {
        try {
            return new JSONObject(new String(Files.readAllBytes(state.toPath()))).getJSONArray("uploads");
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
