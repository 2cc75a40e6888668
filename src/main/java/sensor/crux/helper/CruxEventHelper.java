package sensor.crux.helper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import app.feature.Telemetry.DataType;

/**
 * The bike radar of a crux sensor: once connected it reports the BikeRadar capability; the radar
 * targets stay with the crux sensor.
 */
public class CruxEventHelper extends CruxSensorHelper {

	public CruxEventHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		// Registered after the base connect handling has run.
		registerCapability(DataType.BikeRadar);
	}

	@Override
	public void processPacket(Packet packet) {
	}

	/**
	 * This helper holds no listeners, so there is nothing to clear.
	 */
	@Override
	protected void clearListeners() {
	}
}
