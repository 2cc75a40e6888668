package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunIntervalControllerTest {
    /**
     * The built-in run intervals, with the warm-up shortened to 2 s as the interval editor would:
     * once it is over the controller stores it and moves on to the first fast interval.
     */
    @Test
    public void warmUpEndsAndNextIntervalStarts() {
        Activity top = StartAppTest.launch();
        // Intervals need a purchase: recorded as a store purchase does (Product.addReceipt).
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        Activity2 intervals = Activity2.getById(10001);
        // setMaxSpeed(2.0) on the warm-up gives the 2 s target checked below. It is saved before
        // the activity is selected.
        intervals.getIntervals(WorkoutStage.WarmUp).get(0).setMaxSpeed(2.0);
        intervals.saveAllIntervals();
        Activity2.setSelectedActivity(10001, false);
        StartAppTest.idle(1);
        assertEquals(Double.valueOf(2.0), RunIntervalController.getIntervalTargetRunTime());
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        int runId = RunModel.getRunId();
        // the controller's one-second timer runs on the wall clock
        RecordRunTest.await(() -> Double.valueOf(90.0).equals(RunIntervalController.getIntervalTargetRunTime()));
        assertEquals(Double.valueOf(90.0), RunIntervalController.getIntervalTargetRunTime());
        // Exactly one row is expected: the warm-up, stored once it ended.
        SqlStatement rows = SqlStatement.getCached("SELECT intervalTypeID, timeOffset, runTimeDelta FROM runInterval WHERE runID=? ORDER BY sequenceID");
        rows.bindInt(runId);
        assertEquals(true, rows.step());
        assertEquals(MetricType3.RunTime.getCode(), rows.getInt());
        // timeOffset comes from the wall clock, so it may be up to 0.2 s off. runTimeDelta is
        // expected at exactly 2.
        assertEquals(2.0, rows.getDouble(), 0.2);
        assertEquals(2.0, rows.getDouble(), 0.001);
        assertEquals(false, rows.step());
        // The statement is cached, so it is reset rather than closed.
        rows.resetAndDeactivate();
        // Stop, then Done, end the run.
        RecordRunTest.press(top, "StopButtonRunViewLabel");
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
    }
}
