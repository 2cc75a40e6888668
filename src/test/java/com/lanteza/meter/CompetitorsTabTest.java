/*
 * Robolectric tests of the Competitors tab. One walks from the tab to the user's run history. The
 * other checks that deleting a different competitor in a run's picker leaves the run's own
 * competitor set. Both launch the app, add a stored run and apply the purchase, then move between
 * activities with StartAppTest.follow and read screen text from the decor view.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CompetitorsTabTest {
    /**
     * With the Elite ticket the store records for a purchase (applied here by the test's own
     * call), the Competitors tab lists the user, counts the user's stored run and lists it.
     */
    @Test
    public void competitorsListAndTheirRuns() {
        Activity top = StartAppTest.launch();
        StoredRun.add();
        // Asserting TicketAdded confirms the purchase took effect here; the second test ignores
        // this result.
        assertEquals(TicketResult.TicketAdded, Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0));
        MeterApplication.openTab(Section.Competitors, top, false);
        top = StartAppTest.follow(top);
        assertEquals(CompetitorsActivity.class, top.getClass());
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("CompetitorMe"));
        top = StartAppTest.follow(top);
        String texts = StoredRun.texts(top.getWindow().getDecorView());
        // The run count must appear on its own line after the history label; passing texts as the
        // message shows the whole screen on failure.
        assertTrue(texts, texts.contains(AppUtils.localize("CompetitorHistory") + "\n1\n"));
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("CompetitorHistory"));
        top = StartAppTest.follow(top);
        assertEquals(RunHistoryCompetitorActivity.class, top.getClass());
        texts = StoredRun.texts(top.getWindow().getDecorView());
        // The stored run's pace appears as 5:00 /km in the history list.
        assertTrue(texts, texts.contains("5:00 /km\n"));
    }

    /**
     * In a run's competitor picker, deleting another competitor and going back keeps the run's
     * competitor.
     */
    @Test
    public void deletingAnotherCompetitorKeepsRunsCompetitor() {
        Activity top = StartAppTest.launch();
        int runID = StoredRun.add();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        int anna = Competitor.insert(1, "Anna", "A", 0);
        Competitor.insert(2, "Ben", "B", 0);
        // Anna is set on the run before the picker opens, so the final check has a known value to
        // compare.
        RunStore.updateCompetitorId(anna, runID);
        Activity info = RunInfoActivityTest.editRow(top, "competitorLabel");
        // The started intent is peeked before follow so that it can be handed back to info with
        // the picker's result.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        top = StartAppTest.follow(info);
        assertEquals(CompetitorsActivity.class, top.getClass());
        StoredRun.longPress(top.getWindow().getDecorView(), "Ben");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the long-press menu is taken as delete, and the dialog's positive button then
        // confirms it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0));
        ((AppAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        StartAppTest.idle(1);
        assertEquals(2, Competitor.count());
        // Back finishes the picker, setting the result code and intent read on the next line.
        top.onBackPressed();
        // Robolectric does not pass results between activities by itself, so the test delivers the
        // picker's result to info.
        shadowOf(info).receiveResult(pick, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        StartAppTest.idle(1);
        // The run must still point at Anna after the picker returns.
        assertEquals(anna, RunStore.getCompetitorId(runID));
    }
}
