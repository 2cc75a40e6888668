/*
 * Feeds the phone's pressure sensor into a BarometerHelper, with the device always reporting
 * itself connected. stop() subscribes a listener to the default pressure sensor at the sample
 * period from the connection parameters. start() unsubscribes that listener and unregisters the
 * data logger. Each reading's first value is written to the data logger with its timestamp and
 * then passed to the helper.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import devices.DeviceBase;

import sensor.ant.BarometerConnectionParams;

import app.connection.ConnectionState;

import app.feature.Telemetry;

import app.sensor2.BarometerHelper;
import app.sensor2.CharacteristicHelper;

import app.logging.DataLogger;
import app.logging.Logger;
import app.logging.TagLogger;

public class BarometerDevice extends DeviceBase implements CharacteristicHelper.HostDevice {
	private final BarometerHelper pressureFilter;
	/**
	 * Records a time column and an hPa column for each reading, under the same tag that getName
	 * returns.
	 */
	private final DataLogger dataLogger = DataLogger.create("BaromDevice", "time", "hPa");

	public BarometerDevice(Context context, BarometerConnectionParams info, DeviceListener callback) {
		super(context, info, callback);
		pressureFilter = new BarometerHelper(this);
	}

	@Override
	protected String getName() {
		return "BaromDevice";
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
		Logger.info("BaromDevice", "disconnect");

		SensorManager sm = (SensorManager) getContext2().getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) {
			sm.unregisterListener(sensorListener);
		}

		DataLogger.unregister(dataLogger);
	}

	@Override
	public ConnectionState getState() {
		return ConnectionState.CONNECTED;
	}

	@Override
	public void stop() {
		SensorManager sm = (SensorManager) getContext2().getSystemService(Context.SENSOR_SERVICE);
		if (sm == null) {
			// A missing service or sensor is logged and skipped here, where the accelerometer
			// device throws.
			Logger.error("BaromDevice", "No SensorManager");
			return;
		}

		// The helper is registered before the sensor check, so it stays registered even when the
		// device has no pressure sensor and the method returns early.
		registerHelper(pressureFilter);

		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (sensor == null) {
			Logger.error("BaromDevice", "No pressure sensor");
			return;
		}
		BarometerConnectionParams params = (BarometerConnectionParams) getInfo();
		sm.registerListener(sensorListener, sensor, params.getSamplePeriod());
	}

	//region ForwardingSensorEventListener

	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Empty value arrays are dropped so that values[0] can be read; only that first
			// element is used.
			if (event == null ||	event.values == null || event.values.length == 0) {
				return;
			}
			float value = event.values[0];
			dataLogger.write(new Object[]{event.timestamp, value});
			pressureFilter.onPressureChanged(value, event.timestamp);
		}
	};
	//endregion
}
