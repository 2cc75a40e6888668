package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StepDataRecorderTest {
    /** Steps counted by the phone's step counter during a run from the Stopwatch tab are stored, with their cadence. */
    @Test
    public void countsStepsOfRun() throws ReflectiveOperationException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.sensor.stepcounter", true);
        // The app's start asked before the feature was set here: let it ask again.
        java.lang.reflect.Field checked = StepCounter.class.getDeclaredField("stepCounterStatus");
        checked.setAccessible(true);
        checked.setInt(null, -1);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // The sensor is added before launch, so the app finds it when it asks.
        sensors.addSensor(counter);
        Activity top = StartAppTest.launch();
        // The pedometer needs a purchase: recorded as a store purchase does (Product.addReceipt).
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        // Turned on after the purchase and before Start, so this run records steps.
        AppUtils.useSteps = true;   // the Settings switch "use steps"
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        int runId = RunModel.getRunId();
        // Four cumulative totals, 500, 520, 540 and 560. The first sets the base, and the three
        // rises of 20 add up to 60 steps.
        for (int total = 500; total <= 560; total += 20) {   // the counter's total since boot
            // 300 ms of wall clock between readings gives the events distinct nanoTime timestamps.
            RecordRunTest.sleep(300);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[] {total}).setTimestamp(System.nanoTime()).build());
            StartAppTest.idle(1);
        }
        RecordRunTest.press(top, "StopButtonRunViewLabel");
        assertEquals(Integer.valueOf(60), RunModel.getStepCount());
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
        SqlStatement steps = SqlStatement.getCached("SELECT steps, avgStepsPM, maxStepsPM FROM run WHERE runID=?");
        steps.bindInt(runId);
        steps.step();
        // The three getInt calls read the columns in SELECT order: steps, then average, then
        // maximum.
        assertEquals(60, steps.getInt());
        int average = steps.getInt();
        assertTrue("average " + average, average > 0);
        assertEquals(RunModel.averageStepCadence().intValue(), average);
        Integer max = RunModel.maximumStepCadence();    // none until the cadence average has 15 s
        // With no maximum cadence, the stored column must hold 0.
        assertEquals(max != null ? max : 0, steps.getInt());
        steps.resetAndDeactivate();
    }
}
