package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopDetectorTest {
    /**
     * With stop detection on, standing still for the activity's stop window (25 s for the default Run,
     * wall clock) stops the run by itself and moving on starts it again; the stopped time is left
     * out of the run time and no distance is added while stopped.
     */
    @Test
    public void autoStopAndStart() {
        Activity top = StartAppTest.launch();
        // Turned on before Start, so detection covers the whole run.
        AppUtils.stopDetection = true;         // the Settings switch "stop detection"
        assertTrue(Activity2.isSelectedStopDetection());
        // Read before Start so wall, below, spans the whole run time.
        long started = System.nanoTime();
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        int runId = RunModel.getRunId();
        RecordRunTest.fix(45.0, 7.0, 0f, 100.0);
        // 25.5 s of wall clock without moving passes the 25 s stop window. The next two fixes are
        // about 0.1 m off and still count as standing.
        RecordRunTest.sleep(25500);
        RecordRunTest.fix(45.000001, 7.0, 0f, 100.0);
        RecordRunTest.fix(45.0, 7.000001, 0f, 100.0);
        StartAppTest.idle(1);
        assertTrue(RunModel.isSensorEnabled());            // held stopped
        double before = RunModel.getDistanceTotal();
        for (int i = 1; i <= 3; i++) {                     // 11 m a second
            RecordRunTest.sleep(1000);
            RecordRunTest.fix(45.0 + i * 0.0001, 7.0, 11f, 100.0);
            StartAppTest.idle(1);
        }
        assertFalse(RunModel.isSensorEnabled());
        assertTrue(RunModel.getElevation() > 25.0);       // time held stopped
        // The three fixes are about 11 m apart; more than 20 m means distance was added again
        // after the restart.
        assertTrue(RunModel.getDistanceTotal() - before > 20.0);
        RecordRunTest.press(top, "StopButtonRunViewLabel");
        double wall = (System.nanoTime() - started) / 1e9;
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
        double runTime = RunStore.getRunInfo(runId).getRunTime();
        // More than 24 s must be left out, which is the 25.5 s held still less some slack.
        assertTrue(runTime + " of " + wall, runTime > 1.0 && runTime < wall - 24.0);
        SqlStatement events = SqlStatement.getCached("SELECT action FROM stopDetection WHERE runID=? ORDER BY sequenceID");
        events.bindInt(runId);
        StringBuilder actions = new StringBuilder();
        while (events.step()) actions.append(EventType.fromValue(events.getInt())).append(' ');
        events.resetAndDeactivate();
        // Events come in sequence order, each followed by a space, the last one included.
        assertEquals("Start AutoStop AutoStart Stop ", actions.toString());
    }
}
