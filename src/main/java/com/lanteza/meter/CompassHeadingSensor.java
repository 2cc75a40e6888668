/*
 * Turns the rotation-vector sensor into a compass heading in degrees and passes it to the
 * controller callback. start resets the last-heading state and registers a listener at game rate,
 * and stop unregisters it. Each event becomes an azimuth in the 0 to 360 range, optionally shifted
 * by a declination that bind computes from a track point. A heading is reported only on the first
 * reading or after a change of at least 2 degrees.
 */
package com.lanteza.meter;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class CompassHeadingSensor extends Controller {

    CompassHeadingSensor() {

        super();
    }

    private boolean declinationEnabled;
    private float declination;

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * This matrix is reused for every event, so no matrix is allocated per reading.
     */
    private final float[] rotationMatrix = new float[9];

    @Override
    final void start() {

        // Clearing this makes sure the first reading after each start always reaches the callback.
        hasLastHeading = false;

        sensorManager = (SensorManager) MeterApplication.getContext().getSystemService (Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }
    @Override
    final void stop() {

        if ((sensorManager != null) && (sensor != null)) {

            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;

            if (sensor != null) {
                sensor = null;
            }
        }
    }

    private boolean hasLastHeading;
    private float lastHeading;

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public final void onAccuracyChanged(final Sensor s, final int acc) {

        }

        @Override
        public final void onSensorChanged(final SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

                final float[] orientationValues = new float[3];
                float az;

                SensorManager.getOrientation(rotationMatrix, orientationValues);
                az = (float) Math.toDegrees(orientationValues[0]);

                // getOrientation gives azimuth in radians from -pi to pi, so negative degrees are
                // shifted up, and -90 becomes 270.
                if (az < 0.0f)
                    az = az + 180.0f + 180.0f;

                if (declinationEnabled) {
                    az += declination;
                }
                // After declination is added the value can leave the range; for example, 355 plus
                // 10 gives 365, which is brought back to 5.
                if (az > 360.0f) {
                    az -= 360.0f;
                }
                if (az < 0.0f) {
                    az += 360.0f;
                }

                final Controller.Callback action = getCallback();
                if (action != null) {
                    if (hasLastHeading) {
                        // The change is measured along the shorter arc: going from 359 to 1, the
                        // raw difference of 358 becomes 2, which is enough to report.
                        float a = az - lastHeading;
                        if (a < 0.0f) {
                            a = -a;
                        }
                        if (a > 180.0f) {
                            a = 360.0f - a;
                        }
                        if (a >= 2.0f) {
                            action.onValue(CompassHeadingSensor.this, az);
                            // lastHeading only moves when a value is reported, so slow drift
                            // builds up until it is 2 degrees from the last reported heading.
                            lastHeading = az;
                        }
                    } else {
                        action.onValue(CompassHeadingSensor.this, az);
                        lastHeading = az;
                        hasLastHeading = true;
                    }
                }
            }
        }
    };

    @Override
    final void bind(final TrackPoint location) {

        if (declinationEnabled) {
            // Instantiate the GeomagneticField Class
            final GeomagneticField magneticField;
            // GeomagneticField takes altitude in meters and time in milliseconds since the epoch;
            // the track point's maximum altitude is what gets passed.
            magneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitudeMax(), System.currentTimeMillis());
            declination = magneticField.getDeclination();
        }
    }
}
