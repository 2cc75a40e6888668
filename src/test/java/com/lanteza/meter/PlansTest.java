package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    /** The Plans tab names each plan; a plan's week title is drawn above its days, after the first section's three rows; its history is titled with its name. */
    @Test
    public void planNamesAndWeekTitles() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.Plans, top, false);
        top = StartAppTest.follow(top);
        String texts = StoredRun.texts(top.getWindow().getDecorView());
        for (PlanStore plan : PlanStore.getPlans()) {
            assertNotNull(plan.getName().getLabel());
            assertTrue(plan.getName().getLabel(), texts.contains("\n" + plan.getName().getLabel() + "\n"));
        }

        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        ListView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class);
        assertTrue(StoredRun.texts(list.getAdapter().getView(3, null, list))
            .contains(AppUtils.format(AppUtils.localize("PlanWeekFmt"), 1)));

        // The plan's History row opens its runs under the plan's name.
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("History"));
        top = StartAppTest.follow(top);
        assertTrue(StoredRun.texts(top.getWindow().getDecorView())
            .contains("\n" + PlanStore.getPlans().get(0).getName().getLabel() + "\n"));
    }

    /** A week deleted from the plan's week menu stays deleted: the plan's stored days drop by seven. */
    @Test
    public void deletedWeekIsSaved() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.Plans, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        int planID = PlanStore.getPlans().get(0).getPlanId();
        int days = storedDays(planID);

        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("CalendarWeek"));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(SensorsTest.item(popup.getMenu(), "PlanWeekDelete"));
        assertEquals(days - 7, storedDays(planID));
    }

    /** Plans > Summary shared as a CSV: a run of a plan's activity is listed under the plan's name, with its pace in seconds a km. */
    @Test
    public void summaryCsvNamesPlanAndPace() throws Exception {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        PlanStore plan = PlanStore.getPlans().get(0);
        for (Activity2 day : plan.getActivities()) if (day != null) { Activity2.setSelectedActivity(day.getActivityId(), false); break; }
        StoredRun.add();   // 2 km in 10 minutes: 300 s a km
        MeterApplication.openTab(Section.Plans, top, false);
        top = StartAppTest.follow(top);
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(1);
        StartAppTest.idle(1);
        String[] row = RunAnalysisTest.sharedCsv(top).split("\n")[1].split(",");
        assertEquals("\"" + plan.getName().getLabel() + "\"", row[0]);
        assertEquals("300.00", row[16]);   // average pace secs
    }

    private static int storedDays(int planID) {
        // planActivity's columns have no type and a query binds its values as text, so the id is cast back to a number.
        SqlStatement q = new SqlStatement("SELECT COUNT(*) FROM planActivity WHERE planID=CAST(? AS INTEGER)");
        q.bindInt(planID);
        q.step();
        int count = q.getInt();
        q.close();
        return count;
    }
}
