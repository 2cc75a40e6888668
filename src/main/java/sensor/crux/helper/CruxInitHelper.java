package sensor.crux.helper;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.CruxDefnSource;
import app.feature.Telemetry.DataType;
import crux.CruxDeltaPacket;
import crux.CruxInstantPacket;
import crux.CruxRateAccumPacket;

/**
 * Offers the data that the crux sensor decodes: once connected it reports the CruxCapability, and
 * hands every crux delta, rate/accumulated and instant value to its visitors.
 */
public class CruxInitHelper extends CruxSensorHelper implements CruxDefnSource {

	/**
	 * Listeners may be added or removed while a posted loop runs. Each loop walks a snapshot, and
	 * adding the same listener twice keeps one copy.
	 */
	private final CopyOnWriteArraySet<DefnVisitor> listeners = new CopyOnWriteArraySet<>();

	public CruxInitHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		registerCapability(DataType.CruxCapability);
	}

	@Override
	public void addListener(DefnVisitor listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(DefnVisitor listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	@Override
	public void processPacket(final Packet packet) {
		// Nothing is posted when nobody listens, so a listener added later misses this packet. A
		// packet of none of the three types is dropped.
		if (listeners.isEmpty()) {
			return;
		}
		// A rate/accumulated packet is also a numeric value, so it is tested first.
		if (packet instanceof CruxRateAccumPacket) {
			// Delivery happens later on the handler. The listener set is read when the runnable
			// runs, so a listener removed in between is not called.
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (DefnVisitor listener : listeners) {
						listener.onNumericValue((CruxRateAccumPacket) packet);
					}
				}
			});
		} else if (packet instanceof CruxDeltaPacket) {
			// Deltas go to onData. The other two types go to numeric callbacks.
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (DefnVisitor listener : listeners) {
						listener.onData((CruxDeltaPacket) packet);
					}
				}
			});
		} else if (packet instanceof CruxInstantPacket) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (DefnVisitor listener : listeners) {
						listener.onNumeric((CruxInstantPacket) packet);
					}
				}
			});
		}
	}
}
