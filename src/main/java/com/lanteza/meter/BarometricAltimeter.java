/*
 * Tracks altitude from the pressure sensor, calibrated against one GPS fix. start registers a
 * PressureSensorSession whose own listener forwards readings to sensorListener. That listener
 * stores each pressure and, while no valid reference altitude is set, copies the fix altitude and
 * current pressure as the reference once both GPS accuracy scores reach the start threshold.
 * getAltitude then adds the pressure-derived height change since calibration to that reference.
 * All state is static and shared, and init, start, close and shutdown each write the same reset
 * values back. isAvailable probes for the sensor once and caches the answer.
 */
package com.lanteza.meter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class BarometricAltimeter {
	private static double referenceAltitude; // all altitude values are in meters
	private static float referencePressure; // in hPa
	private static float currentPressure; // in hPa
	private static PressureSensorSession sensorSession;

	/**
	 * -1 means not yet probed; isAvailable then stores 1 when a pressure sensor was found and 0
	 * when not.
	 */
	private static int sensorAvailability = -1;

	private static final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		}

		@Override
		public void onSensorChanged(final SensorEvent event) {
			// For a pressure sensor values[0] is the reading in hPa; it is stored on every event,
			// including before calibration.
			BarometricAltimeter.currentPressure = event.values[0];
			// The reference is taken only while the reference altitude fails isValidAltitude; once
			// a fix sets it, this block is skipped until a reset writes the sentinel back.
			if (!AppUtils.isValidAltitude(BarometricAltimeter.referenceAltitude)) {
				final TrackPoint location = RunModel.getLocationFix();
				if (location != null) {
					// Both accuracy values must be positive before their scores are checked, so a
					// fix reporting zero or negative accuracy never calibrates.
					if (location.getAccuracy() > 0.0 && location.getAccuracyValue() > 0.0) {
						if (GpsStatusTracker.horizontalAccuracyScore(location.getAccuracy()) >= AppUtils.minGPSStatusForStart && GpsStatusTracker.accuracyScore(location.getAccuracyValue()) >= AppUtils.minGPSStatusForStart) {
							BarometricAltimeter.referenceAltitude = location.getAltitude();
							BarometricAltimeter.referencePressure = BarometricAltimeter.currentPressure;
						}
					}
				}
			}
		}
	};

	/**
	 * Converts both pressures to altitudes against 1013.25 hPa, the standard sea-level pressure,
	 * with SensorManager.getAltitude and subtracts them. For example, reference 1013.25 and
	 * current 1001.25 hPa give about +100 m, since lower pressure means higher ground. Only the
	 * difference is used, so the assumed sea-level pressure largely cancels out.
	 */
	static private float altitudeDelta(float referencePressure, float currentPressure) {
		referencePressure = SensorManager.getAltitude(1013.25f, referencePressure);
		currentPressure = SensorManager.getAltitude(1013.25f, currentPressure);

		return currentPressure - referencePressure;
	}

	static void init() {

		AppLog.logMessage("BarometricAltimeter init");

		BarometricAltimeter.referenceAltitude = -11000.0;
		BarometricAltimeter.referencePressure = -1.0f;
		BarometricAltimeter.currentPressure = -1.0f;

	}

	static void shutdown() {
		BarometricAltimeter.stopSensor();
	}

	/**
	 * Returns null unless the reference altitude, the reference pressure and the latest reading
	 * all pass their checks; otherwise it returns the GPS reference altitude plus the barometric
	 * change.
	 */
	static Double getAltitude() {
		if (AppUtils.isValidAltitude(BarometricAltimeter.referenceAltitude) && AppUtils.isPositive(BarometricAltimeter.referencePressure)
				&& AppUtils.isPositive(BarometricAltimeter.currentPressure)) {
			return BarometricAltimeter.referenceAltitude + BarometricAltimeter.altitudeDelta(BarometricAltimeter.referencePressure,
				BarometricAltimeter.currentPressure);
		}
		return null;
	}

	static boolean isAvailable() {
		// The probe session gets no delegate and is unregistered at once; only whether a sensor
		// was found is kept.
		if (BarometricAltimeter.sensorAvailability == -1) {
			final PressureSensorSession sensor = new PressureSensorSession(null);
			BarometricAltimeter.sensorAvailability = sensor.hasSensor() ? 1 : 0;
			sensor.unregister();
		}
		return BarometricAltimeter.sensorAvailability == 1;
	}

	static void start() {
		startSensor();
	}

	private static void startSensor() {
		// Resets calibration even when a session already exists, so a second start recalibrates
		// without registering another listener.
		BarometricAltimeter.referenceAltitude = -11000.0;
		BarometricAltimeter.referencePressure = -1.0f;
		BarometricAltimeter.currentPressure = -1.0f;

		// A session is created only when none exists, the feature gate allows it and the
		// barometricAltimeter setting is on.
		if (BarometricAltimeter.sensorSession == null && FeatureGate.isAvailable(Feature.BarometricAltimeter)) {
			if (AppUtils.barometricAltimeter) {
				BarometricAltimeter.sensorSession = new PressureSensorSession(BarometricAltimeter.sensorListener);
				// A missing sensor or refused registration leaves no sensor, so the session is
				// released and sensorSession stays null.
				if (!BarometricAltimeter.sensorSession.hasSensor()) {
					BarometricAltimeter.sensorSession.unregister();
					BarometricAltimeter.sensorSession = null;
				}
			}
		}
	}

	static void close() {
		stopSensor();
	}

	private static void stopSensor() {
		if (BarometricAltimeter.sensorSession != null) {
			BarometricAltimeter.sensorSession.unregister();
			BarometricAltimeter.sensorSession = null;
		}

		BarometricAltimeter.referenceAltitude = -11000.0;
		BarometricAltimeter.referencePressure = -1.0f;
		BarometricAltimeter.currentPressure = -1.0f;
	}

	/**
	 * Owns one registration with the platform SensorManager. Its private listener forwards to the
	 * delegate, and unregister drops the manager, sensor and delegate together.
	 */
	private static final class PressureSensorSession {
		private SensorManager manager;
		private Sensor sensor;
		private SensorEventListener delegate;

		PressureSensorSession(final SensorEventListener delegate) {
			manager = (SensorManager) MeterApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
			if (manager != null) {
				sensor = manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				// 2000000 is the requested sampling period in microseconds, two seconds. A missing
				// sensor or a false return from registerListener releases everything, leaving
				// hasSensor false.
				if (sensor == null || !manager.registerListener(listener, sensor, 2000000)) {
					unregister();
				} else {
					// The delegate is set only after a successful registration, and unregister
					// clears it, so the null checks below drop any event outside that span.
					this.delegate = delegate;
				}
			}
		}

		void unregister() {
			if (manager != null) {
				manager.unregisterListener(listener);
				manager = null;
			}
			sensor = null;
			delegate = null;
		}

		boolean hasSensor() {
			return sensor != null;
		}

		private final SensorEventListener listener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
				if (delegate != null) {
					delegate.onAccuracyChanged(sensor, accuracy);
				}
			}

			@Override
			public void onSensorChanged(final SensorEvent event) {
				if (delegate != null) {
					delegate.onSensorChanged(event);
				}
			}
		};
	}
}
