package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunAnalysisTest {
    static boolean graphsDrawn(PanelStack graphs) {
        for (int i = 0; i < graphs.getSlotCount(); i++) {
            if (graphs.getRow(i).getMapStyles() == null || graphs.getRow(i).getMapStyles().isEmpty()) return false;
        }
        return true;
    }

    /**
     * From a stored run's details, Analyze shows its splits, and reviewing its graphs opens the
     * Graphs tab with a graph per chosen metric, each drawn from the run's samples.
     */
    @Test
    public void splitsAndGraphsOfStoredRun() throws InterruptedException {
        Activity top = StartAppTest.launch();
        StoredRun.add();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), null);
        Activity info = StartAppTest.follow(top);

        StoredRun.tap(info.getWindow().getDecorView(), AppUtils.localize("Analyze"));
        top = StartAppTest.follow(info);
        assertEquals(RunAnalysisActivity.class, top.getClass());
        String splits = StoredRun.texts(top.getWindow().getDecorView());
        assertTrue(splits, splits.contains("1.0 km\n"));
        assertTrue(splits, splits.contains("5:00 /km\n"));
        assertTrue(splits, !splits.contains(AppUtils.localize("temperatureLabel")));   // no sensor, no temperature

        TableView rows = StoredRun.find(info.getWindow().getDecorView(), TableView.class);
        int last = rows.getAdapter().getCount() - 1;
        assertTrue(((TableCell) rows.getAdapter().getView(last, null, rows)).getContentView().getClass().getSimpleName().equals("GraphsCell"));
        rows.performItemClick(rows.getAdapter().getView(last, null, rows), last, last);
        StartAppTest.idle(1);
        ((AppAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        StartAppTest.idle(1);
        top = StartAppTest.follow(info);
        assertEquals(GraphsActivity.class, top.getClass());
        assertTrue(AppLog.readRecentLines(1000).contains("logEvent, runReview"));
        PanelStack graphs = StoredRun.find(top.getWindow().getDecorView(), PanelStack.class);
        assertEquals(GraphsManager.getGraphs().size(), graphs.getSlotCount());
        // The graphs are built on a worker thread and handed to the views on the main looper.
        for (int tries = 0; tries < 100 && !graphsDrawn(graphs); tries++) {
            Thread.sleep(100);
            StartAppTest.idle(1);
        }
        assertTrue(graphsDrawn(graphs));
        Frame speed = graphs.getRow(0).getMapStyles().getBounds();
        assertEquals(2000.0, speed.getRight(), 0.1);
        assertEquals(3.33, speed.getTop(), 0.01);
        Frame altitude = graphs.getRow(1).getMapStyles().getBounds();
        assertEquals(400.0, altitude.getTop(), 0.1);
        assertEquals(410.0, altitude.getBottom(), 0.1);
    }

    /** The laps table of a run recorded without a temperature sensor has no temperature row. */
    @Test
    public void lapsOfRunWithoutTemperature() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        StoredRun.add();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("Analyze"));
        top = StartAppTest.follow(top);
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(1);
        StartAppTest.idle(1);
        String laps = StoredRun.texts(top.getWindow().getDecorView());
        assertTrue(laps, laps.contains(AppUtils.localize("LapsIntervalsTitle")) && !laps.contains("-328") && !laps.contains("-200"));
        // Zones: the 2 km in 10 min fall in the 5:30-4:00 /km range, at 5:00 /km.
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(2);
        StartAppTest.idle(1);
        android.widget.ListView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class, "12:00-9:00 /km");
        String zones = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) zones += StoredRun.texts(list.getAdapter().getView(i, null, list));
        assertTrue(zones, zones.contains("5:30-4:00 /km\nrun time\n10:00\nStopped time\n0:00\nDistance\n2.0 km\n"
            + "Average pace\n5:00 /km\nFastest pace\n5:00 /km\n") && !zones.contains("-16:"));
    }

    /** A ride's Zones page shows speed ranges: the 2 km at 3.33 m/s fall in 10.0-20.0 km/h, at 12.0 km/h, the fastest too. */
    @Test
    public void speedZonesOfRide() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        Activity2.setSelectedActivity(4, false);  // Cycle, as the activity list selects it
        StoredRun.add();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("Analyze"));
        top = StartAppTest.follow(top);
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(2);
        StartAppTest.idle(1);
        android.widget.ListView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class, "0.0-10.0 km/h");
        String zones = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) zones += StoredRun.texts(list.getAdapter().getView(i, null, list));
        assertTrue(zones, zones.contains("10.0-20.0 km/h\ncycle time\n10:00\nStopped time\n0:00\nDistance\n2.0 km\n"
            + "Average speed\n12.0 km/h\nFastest speed\n12.0 km/h\n"));
    }
}
