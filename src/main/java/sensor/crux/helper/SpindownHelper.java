/*
 * Translates crux spindown events (event type 2) into SpinDownListener callbacks.
 * handleSpindownEvent maps event values 0 to 4 onto start, connection failure, timeout failure,
 * state change and completion, and ignores other values. On completion it builds a result from the
 * firmware version and serial number found through other helpers on the host, stores it as the
 * latest state and posts it to listeners. The SpinDown capability is registered once in the
 * constructor, and packets are ignored.
 */
package sensor.crux.helper;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.DeviceInfoSource;
import app.feature.DeviceInfoSource2;
import app.feature.SpinDownListener;
import app.feature.SpinDownResult;
import app.feature.SpinFailure;
import app.feature.Telemetry.DataType;
import app.logging.Logger;

/**
 * Derives {@link app.feature.Telemetry.DataType#SpinDown} from the generic crux spindown events.
 */
public class SpindownHelper extends CruxSensorHelper {

	private final CopyOnWriteArraySet<SpinDownListener> listeners = new CopyOnWriteArraySet<>();
	private final SpindownState				            state   = new SpindownState();

	/**
	 * Wraps the data for {@link app.feature.Telemetry.DataType#SpinDown}.
	 */
	private class SpindownState {
		/**
		 * Latest completed spindown result, written under the state lock; failures do not clear
		 * it.
		 */
		SpindownResult result;
	}

	/**
	 * Wraps the data for {@link app.feature.Telemetry.DataType#SpinDown}.
	 */
	private static class SpindownResult implements SpinDownResult {
		final String firmwareVersion;
		final String serialNumber;

		SpindownResult(String firmwareVersion, String serialNumber) {
			this.firmwareVersion = firmwareVersion;
			this.serialNumber = serialNumber;
		}

		@Override
		public String toString() {
			// Prints no fields, so log lines for completion show neither the firmware version nor
			// the serial number.
			return "CruxSpindownResult []";
		}
	}

	/**
	 * @param sensor   The underlying Connector object.
	 * @param host     The sensor upon which it is mounted.
	 */
	@SuppressWarnings("ConstantConditions")
	public SpindownHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
		registerCapability(DataType.SpinDown);
	}

	private String getFirmwareVersion() {
		// Looks up whichever helper on the host provides FirmwareVersion. Returns null when none
		// matches, and a match that is not a DeviceInfoSource would throw ClassCastException.
		DeviceInfoSource dis = (DeviceInfoSource) getHost().findMatch(DataType.FirmwareVersion);
		if (null == dis) return null;
		else {
			String launchRev = dis.getFirmwareVersion();
			if(launchRev!= null)
				return launchRev;
			else
				return null;
		}
	}
	
	private String getSerialNumber() {
		DeviceInfoSource2   dis2 =
				(DeviceInfoSource2) getHost().findMatch(DataType.DeviceInfo);
		if (null == dis2) return null;
		else {
			String launchSerial = dis2.readInfo(DeviceInfoSource2.DeviceInfoType.SERIAL_NUMBER);
			if(launchSerial != null)
				return launchSerial;
			else
				return null;
		}
	}

	private void notifySpindownComplete(final SpindownResult spindownResult) {
		// Completion and failure are both logged at error level, and the logging happens even with
		// no listeners.
		Logger.logError("CruxSpindownHelper", "notifyOnSpindownComplete", spindownResult);

		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onResult(spindownResult);
				}
			}
		});
	}

	private void notifySpindownFailed(final SpinFailure spinDownFailure) {
		Logger.logError("CruxSpindownHelper", "notifyOnSpindownFailed", spinDownFailure);

		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onFailure(spinDownFailure);
				}
			}
		});
	}

	private void notifySpindownStarted() {
		Logger.logDebug("CruxSpindownHelper", "notifyOnSpindownStarted");

		if (listeners.isEmpty()) {
			return;
		}
		// Each notify method posts one runnable to the inherited handler, so callbacks arrive on
		// its thread in the order the events came.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onStart();
				}
			}
		});
	}

	private void notifySpindownStateChanged() {
		Logger.logDebug("CruxSpindownHelper", "notifyOnSpindownStateChanged");

		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDownListener listener : listeners) {
					listener.onStateChanged();
				}
			}
		});
	}

	private void handleSpindownEvent(int eventValue) {
		switch (eventValue) {
		case 0:
			notifySpindownStarted();
			break;
		case 1:
			notifySpindownFailed(SpinFailure.CONNECTION_ERROR);
			break;
		case 2:
			notifySpindownFailed(SpinFailure.SPIN_DOWN_TIMEOUT);
			break;
		case 3:
			notifySpindownStateChanged();
			break;
		case 4:
			// The host lookups run outside the lock; only the assignment of the finished result is
			// synchronized.
			SpindownResult result = new SpindownResult(getFirmwareVersion(), getSerialNumber());
			synchronized (state) {
				state.result = result;
			}
            notifySpindownComplete(result);
            break;
		}
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void onCruxEvent(int eventType, int eventValue, Object eventObject) {
		switch (eventType) {
		case 2:
			handleSpindownEvent(eventValue);
			break;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	@Override
	public void processPacket(Packet packet) {
	}
}
