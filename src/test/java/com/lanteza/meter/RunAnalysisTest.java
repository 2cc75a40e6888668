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
        StoredRun.add(false);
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
        // Zones: the last 4:55 at 3.5/4 m/s fall in the 5:30-4:00 /km range, with 14 steps each 5 s (168 a minute) at 160-180.
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(2);
        StartAppTest.idle(1);
        android.widget.ListView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class, "12:00-9:00 /km");
        String zones = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) zones += StoredRun.texts(list.getAdapter().getView(i, null, list));
        assertTrue(zones, zones.contains("5:30-4:00 /km\nrun time\n4:55 (49%)\nStopped time\n0:00\nDistance\n1.1 km\n"
            + "Average pace\n4:27 /km\nFastest pace\n4:10 /km\nAscent\n0 m\nDescent\n0 m\nEnergy burn\n312 kJ\n"
            + "Steps\n826 steps\nMax step cadence\n180 spm\nAvg step cadence\n168 spm\n") && !zones.contains("-16:"));
    }

    /**
     * A ride's Zones page shows speed ranges: the first 5:05 at 6/8 m/s fall in 20.0-30.0 km/h, with the
     * climb to 430 m and the drop to 420 m, heart rate 135-145, cadence 80-90 rpm, power 180-220 W and
     * 18-22 °C (64-72 °F). The Laps page beside it lists the lap's power output once.
     */
    @Test
    public void speedZonesOfRide() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        Activity2.setSelectedActivity(4, false);  // Cycle, as the activity list selects it
        int runID = StoredRun.add(true);
        MeterApplication.openTab(Section.History, top, false);
        top = zonesPage(StartAppTest.follow(top), null);
        android.widget.ListView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class, "0.0-10.0 km/h");
        String zones = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) zones += StoredRun.texts(list.getAdapter().getView(i, null, list));
        assertTrue(zones, zones.contains("20.0-30.0 km/h\ncycle time\n5:05 (51%)\nStopped time\n0:00\nDistance\n2.1 km\n"
            + "Average speed\n25.3 km/h\nFastest speed\n28.8 km/h\nAscent\n30 m\nDescent\n10 m\n"));
        assertTrue(zones, zones.contains("\nMax heart rate\n145 bpm\nAvg heart rate\n140 bpm\nMax cycle cadence\n90 rpm\n"
            + "Avg cycle cadence\n85 rpm\nMax power\n220 W\nAvg power\n200 W\nAdjusted power\n200 W\nAvg power balance\n50%\n"
            + "Power output\n60000 W\nPower variability\n1.00\nTemperature\n64-72 °F\nRange\n30.0-40.0 km/h\n"));
        assertTrue(TemperatureSeries.hasTemperature(runID));  // the Zones CSV and the GPX, TCX and FIT exports ask it
        String laps = StoredRun.texts(top.getWindow().getDecorView());
        int output = laps.indexOf("\nPower output\n120000 W\n");
        assertTrue(laps, output > 0 && output == laps.lastIndexOf("\nPower output\n120000 W\n"));
    }

    /** History's workout row holding the line (null: any) > Analyze > the Zones page. */
    static Activity zonesPage(Activity history, String row) {
        StoredRun.tap(history.getWindow().getDecorView(), row);
        Activity top = StartAppTest.follow(history);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("Analyze"));
        top = StartAppTest.follow(top);
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(2);
        StartAppTest.idle(1);
        return top;
    }

    /** The Zones page's Share > CSV file of a workout, as the share hands it on. */
    static String zonesCsv(Activity history, String row) throws Exception {
        return sharedCsv(zonesPage(history, row));
    }

    /** The CSV file that a screen's Share > CSV file menu item hands on. */
    static String sharedCsv(Activity top) throws Exception {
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
            && run.contains(" kcal\",1246,180,166,"));
    }
}
