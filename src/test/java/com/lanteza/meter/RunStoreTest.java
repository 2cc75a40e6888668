package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunStoreTest {
    /** A recorded run is saved with its state samples, read back from the store and deleted with them. */
    @Test
    public void runSavedReadBackAndDeleted() {
        StartAppTest.launch();
        TimePoint start = TimePoint.now();
        RunModel.startRun(true, false, false, start);
        int runId = RunModel.getRunId();
        RunModel.stopRun(true, false, start.plusSeconds(600));
        RunModel.finishRun(true, false, false);

        RunStore run = RunStore.loadRun(runId, OptionSet.ofAll(RunField.StartTime, RunField.RunTime, RunField.BitsEnd));
        assertNotNull(run);
        assertEquals(start.epochSeconds(), run.getStartTime().epochSeconds(), 1);
        assertEquals(600, run.getRunTime(), 1);
        assertNotNull(RunCache.getRun(runId));
        assertEquals(2, RunStateData.get(runId).getRunStates().length);

        RunStore.deleteRun(runId, "test");
        assertNull(RunStore.loadRun(runId, OptionSet.of(RunField.RunTime)));
        assertNull(RunCache.getRun(runId));
        assertNull(RunStateData.create(runId));
    }

    /** The e-mail export's body shows the workout's stored stopped time. */
    @Test
    public void emailBodyShowsStoppedTime() {
        StartAppTest.launch();
        int runId = RunStore.addRun(-1, Activity2.getSelected().getActivityId(), TimePoint.nowPlusSeconds(-700), 600, 90, 2000, 10, 5, 150, 0,
            true, false, false, false, -1, -1, true);
        String body = RunStore.buildEmailBody(runId, ExportFormat.GPXURL);
        assertTrue(body, body.contains("Stopped time: 1:30\n"));
    }

    /** A route with official values but no records takes its first stored run as official, whose distance and time it then gives. */
    @Test
    public void routeWithoutRecordsTakesItsRunAsOfficial() {
        StartAppTest.launch();
        int route = Route.insertRoute("Loop", false, false, false, false, true, 0, 0, false);
        RunStore.addRun(route, Activity2.getSelected().getActivityId(), TimePoint.nowPlusSeconds(-700), 600, 90, 2000, 10, 5, 150, 0,
            true, false, false, false, -1, -1, true);
        assertEquals(2000, Route.getOfficialDistanceOrDefault(route), 0.001);
        assertEquals(600, Route.getOfficialTimeOrDefault(route), 0.001);
    }

    /** A GPX export written compressed, as the upload exports ask it, is the GPX in gzip. */
    @Test
    public void compressedGpxIsGzip() throws Exception {
        StartAppTest.launch();
        RunGpxWriter gpx = new RunGpxWriter(StoredRun.add(), true, true, false);
        assertTrue(gpx.getFileName(), gpx.getFileName().endsWith(".gpx.gz"));
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gpx.getFile()))) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("<trkpt"));
        }
    }
}
