/*
 * Feeds the phone's built-in accelerometer into an AccelerometerHelper, as a device that always
 * reports itself connected. stop() looks up the default accelerometer, registers the helper with
 * the base class and subscribes an anonymous listener at the sample period from the connection
 * parameters. start() unsubscribes that same listener. Each event is split by a low-pass filter
 * into a slowly moving baseline and the remainder, and both the raw vector and the remainder go to
 * the helper with the event timestamp.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import devices.DeviceBase;

import sensor.ant.AccelConnectionParams;
import sensor.ant.InternalSensorParams;

import app.connection.ConnectionState;

import app.feature.Telemetry;

import app.sensor2.AccelerometerHelper;
import app.sensor2.CharacteristicHelper;

import app.logging.Logger;

public class AccelerometerDevice extends DeviceBase implements CharacteristicHelper.HostDevice {
	/**
	 * Receives every sample. It is built in the constructor with this device as its host, so
	 * capability reports come back through notifyCapability.
	 */
	private final AccelerometerHelper sensorHandler;

	public AccelerometerDevice(Context context, AccelConnectionParams info, DeviceListener callback) {
		super(context, info, callback);
		sensorHandler = new AccelerometerHelper(this);
	}

	@Override
	protected String getName() {
		return "AccelDevice";
	}

	@Override
	protected CharacteristicHelper.HostDevice getFallbackHelper() {
		return this;
	}

	@Override
	public boolean isConnected() {
		return getState().isConnected();
	}

	@Override
	public void notifyCapability(Telemetry.DataType type) {
		getListener().onResult(this, type);
	}

	@Override
	public void start() {
		Logger.info("AccelDevice", "disconnect");
		SensorManager sm = (SensorManager) getContext2().getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) {
			sm.unregisterListener(sensorListener);
		}
	}

	@Override
	public ConnectionState getState() {
		return ConnectionState.CONNECTED;
	}

	@Override
	public void stop() {
		SensorManager sm = (SensorManager) getContext2().getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor service or a missing accelerometer throws AssertionError rather than
		// returning quietly.
		if (sm == null) {
			throw new AssertionError();
		}

		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			throw new AssertionError();
		}

		registerHelper(sensorHandler);
		InternalSensorParams params = (AccelConnectionParams) getInfo();
		sm.registerListener(sensorListener, sensor, params.getSamplePeriod());
	}

	//region ForwardingSensorEventListener

	private final SensorEventListener sensorListener = new SensorEventListener() {
		// Filter state kept between events, starting at zero, so the remainder of the first
		// samples is most of the raw value.
		final float[] smoothed = new float[3];

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event == null || event.values == null) {
				return;
			}
			final float x = event.values[0], y = event.values[1], z = event.values[2];
			final float lambda = 0.8f;
			// Exponential smoothing with weight 0.8 on the old value. From zero, a steady x of 10
			// gives smoothed values of 2 then 3.6 and acceleration of 8 then 6.4, falling toward 0
			// as the baseline catches up.
			smoothed[0] = lambda * smoothed[0] + (1.0f - lambda) * x;
			smoothed[1] = lambda * smoothed[1] + (1.0f - lambda) * y;
			smoothed[2] = lambda * smoothed[2] + (1.0f - lambda) * z;
			float[] values = {x, y, z};
			float[] acceleration = {x - smoothed[0], y - smoothed[1], z - smoothed[2]};
			sensorHandler.recordAccelerometer(values, acceleration, event.timestamp);
		}
	};

	//endregion
}
