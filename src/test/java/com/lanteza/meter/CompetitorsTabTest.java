package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompetitorsTabTest {
    /**
     * With the Elite ticket the store records for a purchase (applied here by the test's own
     * call), the Competitors tab lists the user, counts the user's stored run and lists it.
     */
    @Test
    public void competitorsListAndTheirRuns() {
        Activity top = StartAppTest.launch();
        // The run is stored before the tab opens, so the user's run count reads 1.
        StoredRun.add();
        assertEquals(TicketResult.TicketAdded, Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0));
        MeterApplication.openTab(Section.Competitors, top, false);
        top = StartAppTest.follow(top);
        assertEquals(CompetitorsActivity.class, top.getClass());
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("CompetitorMe"));
        top = StartAppTest.follow(top);
        String texts = StoredRun.texts(top.getWindow().getDecorView());
        // Label and count each sit on their own line, so the history row must read exactly 1.
        assertTrue(texts, texts.contains(AppUtils.localize("CompetitorHistory") + "\n1\n"));
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("CompetitorHistory"));
        top = StartAppTest.follow(top);
        assertEquals(RunHistoryCompetitorActivity.class, top.getClass());
        texts = StoredRun.texts(top.getWindow().getDecorView());
        // This is the pace of the run StoredRun.add stores.
        assertTrue(texts, texts.contains("5:00 /km\n"));
    }
}
