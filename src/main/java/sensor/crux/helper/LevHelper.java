/*
 * Forwards error codes carried by crux events of type 9 to IntListener instances. Packets are
 * ignored, and the Lev capability is registered on each connect.
 */
package sensor.crux.helper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.IntListener;
import app.feature.Telemetry.DataType;
import app.logging.Logger;

/**
 * Propagates error message codes from crux events as {@link app.feature.Telemetry.DataType#Lev}.
 */
public class LevHelper extends CruxSensorHelper {

	private final CopyOnWriteArraySet<IntListener> listeners = new CopyOnWriteArraySet<>();
	
	public LevHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
	}

	private void notifyErrorCode(final int errorCode) {
		Logger.logDebug("CruxLevHelper", "notifyErrorMsgCodeChanged");

		if (listeners.isEmpty()) {
			return;
		}
		// Listeners run on the inherited handler's thread, iterating a copy-on-write snapshot.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (IntListener listener : listeners) {
					listener.onErrorCode(errorCode);
				}
			}
		});
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		registerCapability(DataType.Lev);
	}

	@Override
	@SuppressWarnings("SwitchStatementWithoutDefaultBranch")
	public void onCruxEvent(int eventType, int eventValue, Object eventObject) {
		switch (eventType) {
		case 9:
			if (eventValue == 0) {
				// Only event value 0 carries a code. The object is unboxed by the int cast, so a
				// null is logged instead, and a non-Integer object would throw ClassCastException.
				if (eventObject == null) {
					Logger.logWarning("CruxLevHelper", "onCruxEvent eventObject is null for ", eventType, eventValue);
				} else {
					notifyErrorCode((int)eventObject);
				}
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
