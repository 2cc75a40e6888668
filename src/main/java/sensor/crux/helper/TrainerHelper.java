/*
 * Exposes the trainer's power reading for ResistanceControl and registers the Kickr capability in
 * the constructor. Crux events of type 10 only produce a debug log, and only for value 0; packets
 * are ignored.
 */
package sensor.crux.helper;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.ResistanceControl;
import app.feature.Telemetry.DataType;
import app.logging.Logger;

/**
 * Reports trainer events and values of the underlying sensor.
 */
public class TrainerHelper extends CruxSensorHelper implements ResistanceControl {

	private final CopyOnWriteArraySet<ModeListener> listeners = new CopyOnWriteArraySet<>();

	/**
	 * @param sensor   The underlying Connector object.
	 * @param host     The sensor upon which it is mounted.
	 */
	@SuppressWarnings("ConstantConditions")
	public TrainerHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
		registerCapability(DataType.Kickr);
	}

	private void handleTrainerEvent(int eventValue) {
		switch (eventValue) {
		case 0:
			Logger.logDebug("CruxTrainerHelper", "onCruxSensorTrainerEvent VALUE_CHANGED");
			break;
		}
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void onCruxEvent(int eventType, int eventValue, Object eventObject) {
		// The base implementation does nothing, so this call adds no behavior.
		super.onCruxEvent(eventType, eventValue, eventObject);

		switch (eventType) {
		case 10:
			handleTrainerEvent(eventValue);
			break;
		}
	}

	@Override
	public float getPower() {
		// Reads value 9 from the sensor's trainer values. WheelRevsHelper divides this by 1000 to
		// get its wheel scale factor.
		return getSensor().trainer_getValue(9);
	}

	@Override
	public void processPacket(Packet packet) {
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	@Override
	public String toString() {
		return "CruxTrainerHelper []";
	}
}
