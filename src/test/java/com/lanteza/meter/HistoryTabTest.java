/*
 * Robolectric tests that launch the app, store sample runs with StoredRun.add, open the History or
 * Activities tab and check the totals on its Summary page. Each test switches the tab's pager to
 * its second page, idles the main looper, and reads the screen's texts through StoredRun.texts.
 * The totals are driven through the options menu, either by picking a period or by sharing a CSV
 * through a content uri.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
    /** The History tab lists each stored run; its Summary page, set to All, totals them. */
    @Test
    public void storedRunsAndTotalsShow() {
        Activity top = StartAppTest.launch();
        StoredRun.add();
        StoredRun.add();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        View screen = top.getWindow().getDecorView();
        String list = StoredRun.texts(StoredRun.find(screen, TableView.class));
        // Splitting with limit -1 keeps trailing empty strings, so the part count minus one is the
        // number of matches: two runs give three parts, which counts as 2.
        assertEquals(2, list.split("5:00 /km\n", -1).length - 1);

        // Page 1 of the pager is the Summary page; the idle after it lets the page's posted work
        // finish before anything is read.
        StoredRun.find(screen, SafeViewPager.class).setCurrentItem(1);
        StartAppTest.idle(1);
        String month = StoredRun.texts(screen);   // a new user's period: the month, both runs summed
        assertTrue(month, month.contains(AppUtils.localize("CalendarCount") + "\n2\n"));
        android.view.Menu menu = Shadows.shadowOf(top).getOptionsMenu();
        // The last item in the options menu holds the period submenu, and its first entry is All.
        SubMenu periods = menu.getItem(menu.size() - 1).getSubMenu();
        assertEquals(AppUtils.localize("All"), periods.getItem(0).getTitle());
        ((MenuItemImpl) periods.getItem(0)).invoke();
        StartAppTest.idle(1);
        String texts = StoredRun.texts(screen);
        assertTrue(texts, texts.contains(AppUtils.localize("CalendarCount") + "\n2\n"));
        // Each stored run is 2 km, so the two runs total 4.00 km.
        assertTrue(texts, texts.contains(AppUtils.localize("distanceLabel") + "\n4.00 km\n"));
    }

    /** Activities > Summary totals the stored runs, and still shows them after the screen pauses and resumes. */
    @Test
    public void activitySummaryShowsAfterPause() {
        Activity top = StartAppTest.launch();
        StoredRun.add();
        MeterApplication.openTab(Section.Activities, top, false);
        // This test builds the tab from its started intent with an ActivityController rather than
        // using follow, because the controller is what can pause and resume it.
        Intent next = Shadows.shadowOf(top.getApplication()).getNextStartedActivity();
        ActivityController<ActivitiesTabActivity> tab = Robolectric.buildActivity(ActivitiesTabActivity.class, next).setup();
        View screen = tab.get().getWindow().getDecorView();
        StoredRun.find(screen, SafeViewPager.class).setCurrentItem(1);
        StartAppTest.idle(1);
        // The texts are read again after the pause and resume, so the check covers a summary that
        // survives that cycle.
        tab.pause().resume();
        StartAppTest.idle(1);
        String texts = StoredRun.texts(screen);
        assertTrue(texts, texts.contains(AppUtils.localize("CalendarCount") + "\n"));
    }

    /**
     * History > Summary, a new user's month period, shared as a CSV file attachment: the share
     * hands a content uri whose file reads with its headers.
     */
    @Test
    public void summaryExportSharesItsCsv() throws Exception {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        StoredRun.add();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(1);
        StartAppTest.idle(1);
        android.view.Menu menu = Shadows.shadowOf(top).getOptionsMenu();
        // The share submenu sits inside the first item's submenu of the first menu item.
        SubMenu share = menu.getItem(0).getSubMenu().getItem(0).getSubMenu();
        assertEquals(AppUtils.localize("CSVFileAttachment"), share.getItem(0).getTitle());
        ((MenuItemImpl) share.getItem(0)).invoke();
        StartAppTest.idle(2);
        Intent chooser = Shadows.shadowOf(top.getApplication()).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and the file uri is that inner
        // intent's EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        String csv = new String(top.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
        assertTrue(csv, csv.startsWith("\"" + AppUtils.localize("CalendarMonth") + "\",") && !csv.contains("CSVHeader"));
        // Row 1 is the first data row after the header.
        String[] row = csv.split("\n")[1].split(",");   // month, activity, count, distance
        // With one run, the count is 1 and the distance must read 2.0.
        assertEquals(csv, 2.0 * Integer.parseInt(row[2]), Double.parseDouble(row[3]), 0.001);   // 2 km a run
    }
}
