/*
 * Checks the compass heading path. A rotation-vector sensor is added, a run is started with a fix
 * that has no course, and a heading listener is registered with RunModel. Headings are built as
 * rotations about the vertical axis and delivered through the shadow sensor manager. The listener
 * must get only changes of 2 degrees or more, and the run's compass direction must follow them
 * until the listener is removed.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassHeadingSensorTest {
    /** A rotation vector turned by degrees about the vertical axis, clockwise from north. */
    static void heading(ShadowSensorManager sensors, Sensor sensor, double degrees) {
        // The angle is negated so that a positive heading turns clockwise. It is halved because a
        // unit quaternion about z holds the sine and cosine of half the angle.
        double half = Math.toRadians(-degrees) / 2;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(new float[] {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)})
            .setTimestamp(System.nanoTime()).build());
    }

    /**
     * A heading listener, as the map panes register one, gets the compass heading; the direction
     * follows it while fixes without a course arrive.
     */
    @Test
    public void headingFromRotationVector() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        RecordRunTest.press(StartAppTest.launch(), "StartButtonRunViewLabel");
        RecordRunTest.fix(45.0, 7.0, 1.5f, 100.0);    // a fix without a course
        final ArrayList<Float> headings = new ArrayList<>();
        RunModel.HeadingListener listener = new RunModel.HeadingListener() {
            @Override
            void onHeading(float value) {
                headings.add(value);
            }
        };
        RunModel.registerHeadingUpdate(listener);
        heading(sensors, rotation, 90);
        heading(sensors, rotation, 91);      // under 2 degrees: not passed on
        heading(sensors, rotation, 200);
        assertEquals(2, headings.size());
        assertEquals(90f, headings.get(0), 0.1f);
        assertEquals(200f, headings.get(1), 0.1f);
        // A heading of 200 degrees falls in the South direction.
        assertEquals(RunModel.CompassDirection.South, RunModel.getDirection());
        RunModel.unregisterHeadingUpdate(listener);
        heading(sensors, rotation, 300);
        assertEquals(2, headings.size());
        // With the listener gone, the 300-degree heading reaches no listener and the direction
        // reads None.
        assertEquals(RunModel.CompassDirection.None, RunModel.getDirection());
    }
}
