/*
 * Checks what the Support tab and support mode show, by reading the rows of the screen's first
 * TableView. Support mode is a static flag on MeterApplication that the tests set and clear
 * themselves. The rows and drawer items are read from a screen followed after the flag changes.
 * Further tests check that recreating interval activities keeps a built-in activity that already
 * has a run, and that the faux motion switch keeps its own setting without turning on demo mode.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;
import com.lanteza.meter.cycle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportModeTest {
    static boolean drawerHasSupport(Activity top) {
        // The drawer's item ids are Section values, so a missing Support item means the drawer
        // leaves that tab out.
        return ((NavigationView) top.findViewById(R.id.navigation)).getMenu().findItem(Section.Support.getValue()) != null;
    }

    /** The texts of all rows of the screen's list, one a line. */
    static String rows(Activity top) {
        TableView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class);
        // Starting with a newline lets the first row match the newline-framed line checks. Every
        // row is built from the adapter, whether visible or not.
        StringBuilder out = new StringBuilder("\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(StoredRun.texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /**
     * The drawer lists the Support tab only in support mode (holding the splash for seven seconds);
     * there the support screen shows the app log rows, and the Support tab its support sections
     * beside Labs, which alone show otherwise.
     */
    @Test
    public void supportRowsInSupportModeOnly() {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Support, top, false);
        top = StartAppTest.follow(top);
        assertFalse(drawerHasSupport(top));
        assertTrue(rows(top).contains("\n" + AppUtils.localize("SupportLabs") + "\n"));
        assertFalse(rows(top).contains("\n" + AppUtils.localize("SupportGeneralSection") + "\n"));

        // What the seven-second splash hold sets; the hold itself ends the running app first.
        MeterApplication.supportMode = true;
        // The launcher is called directly, and the screen it starts is then followed.
        MeterBaseActivity.ActivityIntentExtras support = new SupportModeActivity.Launcher();
        support.launch(top);
        top = StartAppTest.follow(top);
        assertTrue(rows(top).contains("\n" + AppUtils.localize("SupportViewApplogButton") + "\n"));

        MeterApplication.openTab(Section.Support, top, false);
        top = StartAppTest.follow(top);
        assertTrue(drawerHasSupport(top));
        assertTrue(rows(top).contains("\n" + AppUtils.localize("SupportGeneralSection") + "\n"));
        // Cleared again because the flag is static and later tests in the same process would see
        // it.
        MeterApplication.supportMode = false;
    }

    /**
     * Labs > Recreate interval activities while the built-in Run Intervals activity has a run: its
     * delete is refused, so it stays as it is, listed and stored once.
     */
    @Test
    public void recreateIntervalsKeepsActivityWithRuns() {
        Activity top = StartAppTest.launch();
        // This stored run, for activity 10001, is what makes that activity's delete refused.
        RunStore.addRun(-1, 10001, TimePoint.nowPlusSeconds(-700), 600, 0, 2000, 10, 5, 150, 0,
            true, false, false, false, -1, -1, true);
        MeterApplication.openTab(Section.Support, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("RefreshIntervalActivities"));
        int listed = 0;
        // The copies are counted rather than looked up, so losing the activity and listing it
        // twice both fail.
        for (Activity2 activity : Activity2.listActivities(false)) if (activity.getActivityId() == 10001) listed++;
        assertEquals(1, listed);
        SqlStatement stmt = SqlStatement.getCached("SELECT COUNT(*) FROM activity WHERE activityID=10001");
        stmt.step();
        assertEquals(1, stmt.getInt());
        stmt.resetAndDeactivate();
    }

    /** The faux motion switch, turned on, stays on when the screen is shown again, and demo mode stays off. */
    @Test
    public void fauxMotionSwitchKeepsItsOwnSetting() {
        Activity top = StartAppTest.launch();
        // Support mode is on only while the tab is built, so the tab gets its support rows. It is
        // cleared before the click so the switch alone is tested.
        MeterApplication.supportMode = true;
        MeterApplication.openTab(Section.Support, top, false);
        top = StartAppTest.follow(top);
        MeterApplication.supportMode = false;
        StoredRun.find(fauxMotionRow(top), ToggleCheckBox.class).performClick();
        assertFalse(AppUtils.demoEnabled);
        // The row is built again from the adapter, so isOn shows the setting the switch now holds,
        // not just the view that was clicked.
        assertTrue(StoredRun.find(fauxMotionRow(top), ToggleCheckBox.class).isOn());
    }

    private static android.view.View fauxMotionRow(Activity top) {
        TableView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class);
        // The row is looked up by its localized label each time, so its position in the list does
        // not matter.
        return list.getAdapter().getView(StoredRun.row(list, AppUtils.localize("SupportFauxMotionEnable")), null, list);
    }
}
