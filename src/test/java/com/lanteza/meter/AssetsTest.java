/*
 * Checks that the assets and resources the app looks up by name can be found, by driving real
 * screens under Robolectric. The helpers find the screen's WebView, read the HTML it last loaded,
 * and follow a link by handing its URL to the view's client as a tap would. One test walks from
 * Help to a tab through a link, and from About's menu to the notices page. The other loads every
 * icon named by tabs, sensors and a fixed list.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pages and images that the app loads from its assets and resources by name. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null when
     * the tree has none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page that the screen's web view shows. */
    static String page(Activity top) {
        WebView view = webView(top.getWindow().getDecorView());
        assertNotNull(view);
        // Reads the HTML passed to the last loadDataWithBaseURL call, so a page loaded any other
        // way is not seen.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the page's link that leads to what the page shows as text. */
    static void tapLink(Activity top, String text) {
        String html = page(top);
        // The link text must appear exactly as >text</a>; end is the index of that >.
        int end = html.indexOf(">" + text + "</a>");
        assertTrue(text + " in " + html, end > 0);
        // Searches back from the link text to the nearest href=" and adds 6 to skip those six
        // characters, landing on the start of the URL.
        int start = html.lastIndexOf("href=\"", end) + 6;
        WebView view = webView(top.getWindow().getDecorView());
        // The href is taken as relative to the asset folder and handed to the client as if the
        // page's link were tapped.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/" + html.substring(start, html.indexOf('"', start)));
    }

    /** Help shows its page, whose links open tabs; About's menu opens the notices. */
    @Test
    public void helpAndNotices() throws Exception {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Help, top, false);
        top = StartAppTest.follow(top);
        assertEquals(HelpActivity.class, top.getClass());
        assertTrue(page(top).contains("id=\"gps\""));
        tapLink(top, "History");
        top = StartAppTest.follow(top);
        // The History link must open the same activity class that the History tab's screen
        // targets.
        assertEquals(MainTab.findByType(Section.History).createScreen().getTargetClass(), top.getClass());

        MeterApplication.openTab(Section.About, top, false);
        top = StartAppTest.follow(top);
        // A PopupMenu supplies an empty Menu, which the activity fills in onCreateOptionsMenu.
        Menu menu = new android.widget.PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreateOptionsMenu(menu);
        DevicesTest.tap(menu, "Notices");
        top = StartAppTest.follow(top);
        assertEquals(NoticesActivity.class, top.getClass());
        assertTrue(page(top).contains("Apache License"));
    }

    /** Every image that the tabs, status icons and screens name loads. */
    @Test
    public void everyImageLoads() {
        StartAppTest.launch();
        for (Section section : Section.values()) {
            MainTab tab = MainTab.findByType(section);
            // Sections without a tab are skipped; the failure message is the asset name.
            if (tab != null) assertNotNull(tab.getIconAsset(), AppUtils.loadIcon(tab.getIconAsset()));
        }
        for (IntegrationType type : IntegrationType.values()) {
            SensorBase icon = SensorBase.createSensor(type);
            // Integration types for which no sensor is created are skipped.
            if (icon != null) assertNotNull(icon.getName(), AppUtils.getIconDrawable(icon.getName()));
        }
        // Some names carry no file extension and are looked up as given.
        String[] names = {"gps0.png", "gps1.png", "gps2.png", "gps3.png", "gps4.png", "gps5.png", "icon_add.png",
            "icon_compose.png", "icon_menu.png", "icon_settings.png", "icon_share.png", "icon_accessory_checkmark.png",
            "icon_accessory_xmark.png", "icon_start.png", "icon_finish.png", "icon_best.png", "icon_current.png",
            "icon_median.png", "icon_worst.png", "best.png", "better.png", "median.png", "worse.png", "worst.png",
            "official.png", "none.png", "run_prev.png", "run_next.png", "run_cell_top_left.png", "run_cell_bot_left.png",
            "plan_pane_plan_started.png", "plan_pane_plan_done.png", "google_icon.png",
            "btn_strava_connectwith_orange.png", "b2b.jpg", "tab_calendar.png", "tab_email_updates.png",
            "tab_health.png", "tab_my_fitness_pal.png", "tab_strava.png", "launch_cyclemeter_640x960_2x.png",
            "launch_cyclemeter_1024x768_2x.png", "icon_blank_map_interval", "icon_blank_map_distance",
            "total_background", "friends_stat_icon_run_time", "friends_stat_icon_distance",
            "friends_stat_icon_calories", "friends_stat_icon_ascent", "friends_stat_icon_average_speed",
            "friends_stat_icon_average_pace", "friends_stat_icon_average_heart_rate"};
        for (String name : names) assertNotNull(name, AppUtils.loadIcon(name));
    }
}
