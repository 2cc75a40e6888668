/*
 * Maps a sensor's connection params to the device object that drives it, choosing first by the
 * params' network type and, for internal sensors, by the params' class.
 */
package devices;

import android.content.Context;

import com.ralrevio.crux.track.CruxTrackCfg;

import app.ble.gatt.BtleDevice;
import app.sensors.AccelerometerDevice;
import app.sensors.BarometerDevice;
import app.sensors.GpsDevice;
import app.sensors.TempDevice;
import app.simdevice.SimDeviceFactory;
import sensor.ant.AccelConnectionParams;
import sensor.ant.AntConnectionParams;
import sensor.ant.BarometerConnectionParams;
import sensor.ant.BtleConnectionParams;
import sensor.ant.ConnectionParams;
import sensor.ant.GpsConnectionParams;
import sensor.ant.SimConnectionParams;
import sensor.ant.TempConnectionParams;

/**
 * Creates the device class that serves the params' transport.
 */
public class DeviceFactory {

	public static DeviceBase createDevice(Context context, ConnectionParams params, CruxTrackCfg cruxTrackConfig,
			int trackId, DeviceBase.DeviceListener listener) {
		// Each case casts params to the class that its network type implies, so a mismatch throws
		// ClassCastException; a network type with no case reaches the exception at the end.
		switch (params.getNetworkType()) {
			case BTLE:
				return new BtleDevice(context, (BtleConnectionParams) params, cruxTrackConfig, trackId, listener);
			case ANT:
			// The three ANT variants share one factory in the ant.sensors package, which receives
			// the params together with the track settings.
			case ANT_SHIMANO:
			case ANT_PIONEER:
				return ant.sensors.DeviceFactory.create(context, (AntConnectionParams) params, cruxTrackConfig, trackId, listener);
			case SIM:
				return SimDeviceFactory.create(context, (SimConnectionParams) params, listener);
			case GPS:
				return new GpsDevice(context, (GpsConnectionParams) params, listener);
			case INTERNAL:
				if (params instanceof BarometerConnectionParams) {
					return new BarometerDevice(context, (BarometerConnectionParams) params, listener);
				}
				if (params instanceof TempConnectionParams) {
					return new TempDevice(context, (TempConnectionParams) params, listener);
				}
				// Internal params that are neither barometer nor temperature params are taken as
				// accelerometer params.
				return new AccelerometerDevice(context, (AccelConnectionParams) params, listener);
		}
		throw new IllegalArgumentException("No device for " + params);
	}
}
