/*
 * Checks barometric altitude during a run. A pressure sensor is added to the shadow sensor manager
 * before launch, the altimeter is unlocked and switched on, and a run is started. The first good
 * fix at 100 m with a 1000 hPa reading sets the reference. Later pressure drops must move
 * elevation, the last location's altitude, grade and total ascent by the altitude difference that
 * SensorManager gives, while GPS altitude stays at 100 m.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
public class BarometricAltimeterTest {
    /**
     * Set before the app launches and used by pressure() to deliver readings to every registered
     * listener.
     */
    static ShadowSensorManager sensors;
    static Sensor barometer;

    static void pressure(float hPa) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer)
            .setValues(new float[] {hPa}).setTimestamp(System.nanoTime()).build());
    }

    /** The barometer's change from the first good fix gives the run's altitude, climb and grade. */
    @Test
    public void altitudeFromPressure() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(barometer);
        Activity top = StartAppTest.launch();
        // The altimeter needs a purchase: recorded as a store purchase does (Product.addReceipt).
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        AppUtils.barometricAltimeter = true;   // the Settings switch
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        int runId = RunModel.getRunId();
        RecordRunTest.fix(45.0, 7.0, 5.5f, 100.0);
        StartAppTest.idle(1);
        pressure(1000f);                     // reference: GPS altitude 100 m
        RecordRunTest.sleep(1100);           // the model's one-second timer runs on the wall clock
        StartAppTest.idle(1);
        assertEquals(100.0, RunModel.currentElevation(), 0.01);
        double lat = 45.0;
        // Six readings from 999.5 to 997 hPa; steps of 0.5 are exact in float, so the loop ends
        // exactly at 997.
        for (float hPa = 999.5f; hPa >= 997f; hPa -= 0.5f) {   // about 4.2 m a step up
            pressure(hPa);
            lat += 0.0002;                   // 22 m north, GPS altitude stays 100 m
            RecordRunTest.fix(lat, 7.0, 5.5f, 100.0);
            StartAppTest.idle(1);
        }
        // About 25.3 m: roughly 136.2 m at 997 hPa less 110.9 m at 1000 hPa.
        double climb = SensorManager.getAltitude(1013.25f, 997f) - SensorManager.getAltitude(1013.25f, 1000f);
        assertEquals(100.0 + climb, RunModel.currentElevation(), 0.01);
        assertEquals(100.0 + climb, RunModel.getLastLocation().getAltitude(), 0.01);
        Double grade = RunModel.getGrade();
        assertNotNull(grade);
        // Roughly 25 m up over six 22 m steps, about 133 m, gives a grade near 19 percent.
        assertTrue("grade " + grade, grade > 5.0 && grade < 30.0);
        RecordRunTest.await(() -> Math.abs(RunModel.getTotalAscent() - climb) < 0.01);  // at the model's next tick
        assertEquals(climb, RunModel.getTotalAscent(), 0.01);
        RecordRunTest.press(top, "StopButtonRunViewLabel");
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
        assertEquals(climb, RunStore.getRunInfo(runId).getAscent(), 0.5);
    }
}
