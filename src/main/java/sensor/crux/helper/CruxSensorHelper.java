package sensor.crux.helper;

import com.ralrevio.crux.sensor.CruxSensor;

import app.sensor2.CharacteristicHelper;

/**
 * Converts the information read from Connector into the more generic {@link app.feature.Telemetry.DataType}.
 */
public abstract class CruxSensorHelper extends CharacteristicHelper {

	/**
	 * This is fixed at construction and returned to subclasses, which query the sensor directly.
	 */
	private final CruxSensor sensor;

	/**
	 * @param sensor   The underlying Connector object.
	 * @param host     The sensor upon which it is mounted.
	 */
	protected CruxSensorHelper(CruxSensor sensor, HostDevice host) {
		super(host);
		this.sensor = sensor;
	}

	public CruxSensor getSensor() {
		return sensor;
	}

	/**
	 * Does nothing by default; subclasses override it to react to the event types they handle.
	 */
	public void onCruxEvent(int eventType, int eventValue, Object eventObject) {
	}
}
