package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    static android.app.Activity screen;
    static final double[] LATITUDES = {47.0, 47.0009, 47.0018};

    /** Decodes a FIT file, handing its messages to the listeners that listen adds. */
    static void readFit(File file, java.util.function.Consumer<MesgBroadcaster> listen) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            Decode decode = new Decode();
            MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
            listen.accept(broadcaster);
            decode.read(in, broadcaster);
        }
    }

    /** Reads an exported file back through the importer the app picks for it. */
    static int reimport(File file) {
        assertTrue(file.getName(), file.length() > 0);
        BaseImporter.ImportSource source = new BaseImporter.ImportSource();
        source.setFile(file);
        BaseImporter.importFrom(source, screen);
        return ImportTest.newestRun();
    }

    static void assertSamePoints(String format, int runId) {
        SqlStatement q = new SqlStatement("SELECT latitude, longitude FROM coordinate WHERE runID=? ORDER BY sequenceID");
        q.bindInt(runId);
        int i = 0;
        while (q.step()) {
            assertEquals(format, LATITUDES[i++], q.getDouble(), 1e-5);
            assertEquals(format, 8.0, q.getDouble(), 1e-5);
        }
        q.close();
        // The replay of a stored run ends its last segment at the stop, which an imported run
        // sets at its last point: that point is left out.
        assertTrue(format + " " + i, i >= 2);
        // A KML path holds places only, no times.
        if (format.equals("KML")) return;
        RunStore run = RunStore.loadRun(runId, OptionSet.ofAll(RunField.RunTime, RunField.BitsEnd));
        assertEquals(format, 60, run.getRunTime(), 0.5);
    }

    /**
     * A workout exported as GPX, TCX, KML, CSV and FIT by the exporters of the export screen
     * reads back with the same points.
     */
    @Test
    public void workoutExportedInEachFormat() throws Exception {
        screen = ImportTest.open(ImportTest.testFile("track.gpx"), null);
        int runId = ImportTest.newestRun();

        RunGpxWriter gpx = new RunGpxWriter(runId, true, false, false);
        assertSamePoints("GPX", reimport(gpx.getFile()));

        TcxExporter tcx = new TcxExporter(runId);
        tcx.setUseExternalStorage(false);
        tcx.setVendorExtensions(true);
        assertTrue(tcx.generate());
        assertSamePoints("TCX", reimport(tcx.getFile()));

        KmlExporter kml = new KmlExporter(runId, LapEvent.OnDone, true, false, false);
        assertSamePoints("KML", reimport(kml.getFile()));

        FitExporter fit = new FitExporter(runId);
        fit.setUseExternalStorage(false);
        assertTrue(fit.generate());
        List<RecordMesg> records = new ArrayList<>();
        readFit(fit.getFile(), broadcaster -> broadcaster.addListener((com.garmin.fit.RecordMesgListener) records::add));
        assertTrue(records.size() >= 2);
        assertEquals(LATITUDES[1], records.get(1).getPositionLat() * 180.0 / Math.pow(2, 31), 1e-5);
        assertEquals(Short.valueOf((short) 120), records.get(0).getHeartRate());
        assertSamePoints("FIT", reimport(fit.getFile()));

        CsvExporter2 csv = new CsvExporter2(runId, false, false);
        String text = new String(Files.readAllBytes(csv.getFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.split("\n").length >= 4);
        assertTrue(text, !text.contains("CSVHeader"));

        // The e-mail export's body: one line a value, the activity by its name.
        String body = RunStore.buildEmailBody(runId, ExportFormat.GPXURL);
        assertTrue(body, body.contains("Activity: " + RunStore.getActivity(runId).getNameOrDefault() + "\n"));
        assertTrue(body, body.contains("\nDistance: "));
    }

    /** An activity's Summary, shared as CSV: its seconds columns hold seconds and its power output column watts. */
    @Test
    public void activitySummaryCsvGivesSecondsAndWatts() throws Exception {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        Activity2 listed = Activity2.listActivities(true).get(0);
        Activity2.setSelectedActivity(listed.getActivityId(), false);
        SqlStatement power = new SqlStatement("UPDATE run SET powerOutput=120 WHERE runID=CAST(? AS INTEGER)");
        power.bindInt(StoredRun.add());
        power.step();
        power.close();
        RunCache.invalidateRuns();
        top = TargetAlertsTest.open(top, listed.getNameOrDefault(), AppUtils.localize("Summary"));
        String[] row = RunAnalysisTest.sharedCsv(top).split("\n")[1].split(",");
        assertEquals("600", row[4]);   // time secs: a 10-minute run
        assertEquals("300", row[16]);   // average pace secs: 2 km in 10 minutes
        assertEquals("120", row[31]);   // power output
    }

    /** A stored workout's KML names its finish marker with the finish time, a minute after the start. */
    @Test
    public void kmlFinishMarkerShowsFinishTime() throws Exception {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.History, top, false);
        ImportTest.open(ImportTest.testFile("track.gpx"), StartAppTest.follow(top));
        int runId = ImportTest.newestRun();
        KmlExporter kml = new KmlExporter(runId, LapEvent.OnDone, true, false, false);
        String text = new String(Files.readAllBytes(kml.getFile().toPath()), StandardCharsets.UTF_8);
        java.text.DateFormat time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        time.setTimeZone(RunStore.getRunInfo(runId).getStartTimeZone());
        String finish = time.format(new java.util.Date((1714550400L + 60) * 1000));
        assertTrue(text, text.contains(AppUtils.format(AppUtils.localize("KMLFinishNameNoAverageFmt"), finish)));
    }

    /** A stored run recorded in Zurich exports to FIT with its local end time ahead of UTC by the zone's offset. */
    @Test
    public void fitLocalTimeFollowsRunZone() throws Exception {
        StartAppTest.launch();
        int runId = StoredRun.add();
        SqlStatement zone = new SqlStatement("UPDATE run SET startTimeZone=? WHERE runID=?");
        zone.bindString("Europe/Zurich");
        zone.bindInt(runId);
        zone.step();
        zone.close();
        NotificationCenter.post("RunUpdateRunNotification", runId);   // as RunStore does after an update

        FitExporter fit = new FitExporter(runId);
        fit.setUseExternalStorage(false);
        assertTrue(fit.generate());
        List<ActivityMesg> activities = new ArrayList<>();
        readFit(fit.getFile(), broadcaster -> broadcaster.addListener((com.garmin.fit.ActivityMesgListener) activities::add));
        ActivityMesg activity = activities.get(0);
        long offset = TimeZone.getTimeZone("Europe/Zurich").getOffset(activity.getTimestamp().getDate().getTime()) / 1000;
        assertEquals(offset, activity.getLocalTimestamp() - activity.getTimestamp().getTimestamp());
    }

    /**
     * A KML export of the run being recorded shows the leaderboard at the live point: its pace in
     * minutes a km, and in the run's JSON the run time reached so far and the pace in seconds a meter.
     */
    @Test
    public void liveKmlLeaderboardAtCurrentPoint() throws Exception {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Stopwatch, top, false);
        top = StartAppTest.follow(top);
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        for (int i = 0; i < 12; i++) {
            RecordRunTest.fix(45.0 + i * 0.00005, 7.0, 5.5f, 100.0);
            StartAppTest.idle(1);
            RecordRunTest.sleep(1000);
        }
        KmlExporter kml = new KmlExporter(RunModel.getRunId(), LapEvent.OnDone, true, false, false);
        String text = new String(Files.readAllBytes(kml.getFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.matches("(?s).*<name><!\\[CDATA\\[[^]]*: [2-4]:\\d\\d /km]]></name>\\s*<visibility>1</visibility>\\s*<styleUrl>#currentIconStyle.*"));
        String board = text.substring(text.indexOf("\"leaderboard\":") + 14);
        org.json.JSONObject entry = new org.json.JSONArray(new org.json.JSONTokener(board)).getJSONObject(0);
        assertEquals(RunModel.getDistance(), entry.getDouble("runTime"), 3);   // the run time so far
        assertEquals(1 / entry.getDouble("averageSpeed"), entry.getDouble("averagePace"), 0.01);
        RecordRunTest.tap(top, "StopButtonRunViewLabel");   // the run ends, so the next test finds none
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
        StartAppTest.idle(1);
        RecordRunTest.press(top, "ResetButtonRunViewLabel");
    }
}
