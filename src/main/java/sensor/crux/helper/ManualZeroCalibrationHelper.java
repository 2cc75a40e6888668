/*
 * Reports the result of a manual zero calibration when the sensor raises crux event type 3. On
 * each such event it reads the torque offset from the sensor, and wraps it in a result only when
 * the event value is 0. It records that result, or null, as the latest state. It then notifies
 * every listener on the inherited handler, either with success true and the result or with false
 * and null.
 */
package sensor.crux.helper;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.ManualZeroCalibrationListener;
import app.feature.Telemetry.DataType;
import app.feature.ZeroCalibrationResult;
import app.logging.Logger;

/**
 * Derives {@link app.feature.Telemetry.DataType#ManualZeroCalibration} from the generic crux manual zero events.
 */
public class ManualZeroCalibrationHelper extends CruxSensorHelper {

	private final CopyOnWriteArraySet<ManualZeroCalibrationListener>  listeners = new CopyOnWriteArraySet<>();
	/**
	 * Holds the outcome of the last calibration event; a failed event overwrites an earlier
	 * success with null.
	 */
	private final ManualZeroCalibrationState		 state   = new ManualZeroCalibrationState();
	
	/**
	 * Wraps the data for {@link app.feature.Telemetry.DataType#ManualZeroCalibration}.
	 */
	private static class ManualZeroCalibrationState {
		ZeroCalibrationResult result;
	}

	/**
	 * Wraps the data for {@link app.feature.Telemetry.DataType#ManualZeroCalibration}.
	 */
	private static class ManualZeroCalibrationResult implements ZeroCalibrationResult {
		private final int torqueOffset;

		public ManualZeroCalibrationResult(int torqueOffset) {
			this.torqueOffset = torqueOffset;
		}

		@Override
		public String toString() {
			return "MyManualZeroCalibrationResult [torqueOffset=" + torqueOffset + "]";
		}
	}

	/**
	 * @param sensor  The underlying Connector object.
	 * @param host    The sensor upon which it is mounted.
	 */
	public ManualZeroCalibrationHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
	}

	/**
	 * Logs even when there are no listeners; the early return only skips posting.
	 */
	private void notifyManualZeroCalibrationResult(final boolean success,
												   final ZeroCalibrationResult result) {
		Logger.logDebugValues("CruxManualZeroCalibrationHelper", "notifyManualZeroCalibrationResult", success, result);

		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ManualZeroCalibrationListener listener : listeners) {
					listener.onManualZeroCalibrationResult(success, result);
				}
			}
		});
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		registerCapability(DataType.ManualZeroCalibration);
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void onCruxEvent(int eventType, int eventValue, Object eventObject) {
		switch (eventType) {
		case 3:
			// Read before the event value is checked, so the sensor is also queried on failure
			// events, and the value is then discarded.
			int torqueOffset = getSensor().manualzero_getManualZeroCalibrationResult();
			ManualZeroCalibrationResult result = null;

			switch (eventValue) {
			case 0:
				result = new ManualZeroCalibrationResult(torqueOffset);
				break;
			}

			synchronized (state) {
				state.result = result;
			}
            // Success depends on whether a result was built, so any event value other than 0
            // reaches listeners as a failure.
            if (result != null) {
                notifyManualZeroCalibrationResult(true, result);
            } else {
                notifyManualZeroCalibrationResult(false, null);
            }
			break;
		}
	}

	@Override
	public void processPacket(Packet packet) {
	}
	
	@Override
	protected void clearListeners() {
		listeners.clear();
	}
}
