/*
 * Turns heart rate packets into CadenceSample values whose cadence is the beats per minute.
 * processPacket passes type 320 packets on, and onHeartratePacket keeps only the HEARTRATE data
 * type. Under the state lock it feeds each reading to an Integrator created from the first packet,
 * then builds a new HeartrateData from the reading and the tracker's totals. It stores that data
 * and posts it to every listener on the inherited handler.
 */
package sensor.crux.helper;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.CadenceProvider;
import app.feature.Telemetry.DataType;
import app.logging.Logger;
import app.sensor2.Integrator;
import crux.CruxRateAccumPacket;

/**
 * Converts CruxRateAccumPacket into {@link app.feature.Telemetry.DataType#Heartrate}.
 */
public class HeartrateHelper extends CruxSensorHelper implements CadenceProvider {

	/**
	 * Data needed to process CruxRateAccumPacket data.
	 */
	private static class HeartrateState {
		/**
		 * Null until the first heart rate packet; its creation also marks when the Heartrate
		 * capability is registered.
		 */
		Integrator tracker;

		// HeartrateData is the processed data.
		HeartrateData data;
	}

	/**
	 * Processed Heartrate data.
	 */
	private static class HeartrateData implements CadenceSample {
		final long timestamp;

		@Override
		public long getTimeMs() {
			return timestamp;
		}

		final int bpm;
		final int averageBpm;
		final double maxBpm;
		final long durationMs;

		HeartrateData(long timestamp, int bpm, int averageBpm, int maxBpm, long durationMs) {
			this.timestamp = timestamp;
			this.bpm = bpm;
			this.averageBpm = averageBpm;
			this.maxBpm = maxBpm;
			this.durationMs = durationMs;
		}

		@Override
		public int getCadence() {
			return bpm;
		}
	}

	private final HeartrateState	                            state    = new HeartrateState();
	private final CopyOnWriteArraySet<CadenceProvider.CadenceListener> listeners = new CopyOnWriteArraySet<>();

	@SuppressWarnings("ConstantConditions")
	public HeartrateHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
	}

	/**
	 * Logs every reading, even with no listeners. The data object is new for each packet, so
	 * posted runnables see fixed values.
	 */
	private void notifyHeartrate(final HeartrateData data) {
		Logger.logDebug("notifyHeartrateData", data);

		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (CadenceListener listener : listeners) {
					listener.onCadence(data);
				}
			}
		});
	}

	private void onHeartratePacket(CruxRateAccumPacket packet) {
		switch (packet.getDataType2()) {
		case HEARTRATE:
			synchronized (state) {
				long timeMs = packet.getTimeMs();
				// The packet value is scaled by 60, so 1.25 becomes 75; the cast truncates toward
				// zero.
				int cadence = (int) (packet.getNumber2() * 60.0);

				if (state.tracker == null) {
					// first packet with data
					state.tracker = new Integrator(Integrator.RateUnit.PER_MINUTE, cadence, timeMs);
					registerCapability(DataType.Heartrate);
				} else {
					state.tracker.addSample(cadence, timeMs);
				}

				int averageBPM = (int)state.tracker.getAvgRate();
				// maxBpm receives the tracker's accumulated event count, truncated to int.
				int maxBPM = (int)state.tracker.getAccumEvents();
				long durationMs = state.tracker.getElapsedMs();

				state.data = new HeartrateData(timeMs, cadence, averageBPM, maxBPM, durationMs);

				notifyHeartrate(state.data);
			}
			break;
		}
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(Packet packet) {
		if (packet.getType() == 320) {
			onHeartratePacket((CruxRateAccumPacket) packet);
		}
	}

	@Override
	public void addListener(CadenceListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(CadenceListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
}
