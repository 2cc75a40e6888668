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

    /** The Zones page's Share > CSV file of a workout, as the share hands it on. */
    static String zonesCsv(Activity history, String row) throws Exception {
        StoredRun.tap(history.getWindow().getDecorView(), row);
        Activity top = StartAppTest.follow(history);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("Analyze"));
        top = StartAppTest.follow(top);
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(2);
        StartAppTest.idle(1);
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(top).getOptionsMenu();
        ((androidx.appcompat.view.menu.MenuItemImpl) menu.getItem(0).getSubMenu().getItem(0).getSubMenu().getItem(0)).invoke();
        StartAppTest.idle(2);
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(top.getApplication()).getNextStartedActivity();
        android.net.Uri uri = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        return new String(top.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
    }

    /**
     * A ride's Zones CSV holds per zone the values of its samples: in 20.0-30.0 km/h (6 and 8 m/s
     * for 5 minutes, climbing 30 m) the paces, ascent, heart rate 135-145, cadence 80-90, power
     * 180-220 W and temperature 18-22 °C; a run's has its energy, steps and step cadence up to 180,
     * and no temperature.
     */
    @Test
    public void zonesCsvOfRideAndRun() throws Exception {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        StoredRun.add(false);
        Activity2.setSelectedActivity(4, false);  // Cycle
        StoredRun.add(true);
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        String ride = zonesCsv(top, "4.9 km");
        String row = ride.split("\"20.0-30.0 km/h\",")[1].split("\n")[0];
        assertTrue(row, row.startsWith("5:05,305,0:00,0,2.1,25.3,2:23,143,28.8,2:05,125,30,10,")
            && row.contains(",145,140,90,85,220,200,200,50,60000,1.00,") && row.endsWith(",64.4,68.0,71.6"));
        String run = zonesCsv(top, "5:08 /km");
        assertTrue(run, run.contains(AppUtils.localize("CSVHeaderEnergyBurn")) && !run.contains(AppUtils.localize("CSVHeaderAverageTemperature"))
            && run.contains(" kcal\",1246,180,"));
    }
}
