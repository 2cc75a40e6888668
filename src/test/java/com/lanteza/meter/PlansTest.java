package com.lanteza.meter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            // The name must be a whole line, so a name inside a longer text does not match.
            assertTrue(plan.getName().getLabel(), texts.contains("\n" + plan.getName().getLabel() + "\n"));
        }

        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        ListView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class);
        // Rows 0 to 2 are the first section, so row 3 carries the week 1 title.
        assertTrue(StoredRun.texts(list.getAdapter().getView(3, null, list))
            .contains(AppUtils.format(AppUtils.localize("PlanWeekFmt"), 1)));

        // The plan's History row opens its runs under the plan's name.
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("History"));
        // The tap starts the plan's History screen, followed here.
        top = StartAppTest.follow(top);
        assertTrue(StoredRun.texts(top.getWindow().getDecorView())
            .contains("\n" + PlanStore.getPlans().get(0).getName().getLabel() + "\n"));
    }
}
