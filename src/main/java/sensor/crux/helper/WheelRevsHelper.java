/*
 * Turns SPEED_BIKE rate packets into cumulative wheel data served as PowerConfig. onWheelPacket
 * picks a scale factor and builds a WheelRevsData that chains onto the previous one to keep
 * running totals. It stores that data under the state lock and posts it to listeners, and
 * getConfig returns the latest stored value. The WheelRevs capability is registered on the first
 * accepted packet.
 */
package sensor.crux.helper;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.PowerConfigSource;
import app.feature.ResistanceControl;
import app.feature.Telemetry.DataType;
import app.logging.Logger;
import crux.CruxRateAccumPacket;
import units.AngularSpeed;

/**
 * Converts CruxRateAccumPacket into {@link app.feature.Telemetry.DataType#WheelRevs}.
 */
public class WheelRevsHelper extends CruxSensorHelper implements PowerConfigSource {

	/**
	 * Data needed to process CruxRateAccumPacket data.
	 */
	private static class WheelRevsState {
		WheelRevsData data;
	}

	/**
	 * Data for the individual packet of revolution information.
	 */
	private static class WheelRevsData implements PowerConfig {
		final long timestamp;

		@Override
		public long getTimeMs() {
			return timestamp;
		}

		final double revolutions;
		final double distance;
		final double totalDistance;
		final long totalTimeMs;

		/**
		 * @param packet    Connector rate packet to be processed.
		 * @param previous  Previous revolutions reading.
		 * @param slope     Wheel sensor scale factor.
		 */
		WheelRevsData(CruxRateAccumPacket packet, WheelRevsData previous, float slope) {
			timestamp = packet.getTimeMs();
			// Example: a value of 10 with slope 2 gives 5 revolutions. With a delta of 1000 ms,
			// distance is 5 / 1000 * 1000 = 5, which is added to the previous total.
			revolutions = packet.getNumber2() / slope;
			distance = revolutions / 1000 * packet.getDeltaMs();
			if (previous != null) {
				// getFactor returns the running total, so each reading extends the sum from the
				// one before it.
				totalDistance = previous.getFactor() + distance;
				totalTimeMs = previous.getTotalTimeMs() + packet.getDeltaMs();
			} else {
				// first packet
				totalDistance = distance;
				totalTimeMs = packet.getDeltaMs();
			}
		}

		public long getTotalTimeMs() {
			return totalTimeMs;
		}

		@Override
		public AngularSpeed getUnit() {
			return AngularSpeed.fromRevsPerSecond((float)revolutions);
		}

		@Override
		public double getFactor() {
			return totalDistance;
		}
	}

	private final WheelRevsState state = new WheelRevsState();
	
	private final CopyOnWriteArraySet<ConfigListener> listeners = new CopyOnWriteArraySet<>();
	
	@SuppressWarnings("ConstantConditions")
	public WheelRevsHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
	}

	private void onWheelPacket(CruxRateAccumPacket packet) {
		switch (packet.getDataType2()) {
		case SPEED_BIKE:
			synchronized(state) {
				ResistanceControl kickrHelper = (ResistanceControl) getHost().findMatch(DataType.Kickr);
				float slope;
				// When the host has a Kickr helper, its power reading divided by 1000 is the
				// slope. Otherwise the configured value 12 for this sensor id is used.
				if (kickrHelper != null) {
					slope = kickrHelper.getPower() / 1000;
				} else {
					CruxSensor sensor = getSensor();
					int sensorId = sensor.getSensorId();
					slope = sensor.getCruxTrackCfg().onGetValueNum(sensorId, 12);
				}
				// A zero slope drops the packet, keeping the old data and leaving the capability
				// unregistered if no packet has been accepted yet.
				if (slope != 0) {
					if (state.data == null) {
						registerCapability(DataType.WheelRevs);
					}
					state.data = new WheelRevsData(packet, state.data, slope);
					notifyWheelRevsData(state.data);
				}
			}
			break;
		}
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(Packet packet) {
		if (packet.getType() == 320) {
			onWheelPacket((CruxRateAccumPacket) packet);
		}
	}
	
	/**
	 * Package-private; logs each reading and posts it to listeners on the inherited handler.
	 */
	void notifyWheelRevsData(final PowerConfig data) {
		Logger.logDebug("notifyWheelRevsData", data);
		
		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ConfigListener listener : listeners) {
					listener.onConfig(data);
				}
			}
		});
	}

	@Override
	public void addListener(ConfigListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ConfigListener listener) {
		listeners.remove(listener);
	}

	@Override
	public PowerConfig getConfig() {
		// Null until the first accepted packet.
		synchronized(state) {
			return state.data;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
}
