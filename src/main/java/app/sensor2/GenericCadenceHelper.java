/*
 * Turns generic measurement packets into cadence records whose movement count and elapsed time are
 * running totals across the connection. processCadencePacket needs cadence, movements and elapsed
 * time all present. It then adds the non-negative change in each counter since the last packet to
 * totals kept in state, and posts a new record to listeners through handler.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry.DataType;
import feature.GenericCadence;
import feature.GenericCadenceListener;
import app.fitness.machine.DataField;
import app.logging.Logger;
import gc.packets.MeasurementPacket;
import units.Rate;
import units.TimePeriod;

/**
 * Handler for generic cadence measurement packets.
 */
public class GenericCadenceHelper extends CharacteristicHelper {

	private final CadenceState state = new CadenceState();
	private final CopyOnWriteArraySet<GenericCadenceListener> listeners = new CopyOnWriteArraySet<>();

	public GenericCadenceHelper(HostDevice hostDevice) {
		super(hostDevice);
	}
	
	/**
	 * The rate is passed through as reported, while movementCount and elapsedTime hold the
	 * accumulated totals, not the packet's raw values.
	 */
	private static class CadenceData implements GenericCadence {
		final long timestamp;
		final Rate cadenceSource;
		final int movementCount;
		final TimePeriod elapsedTime;

		@Override
		public String toString() {
			String s = "CadenceGenericData [" + timestamp +
					" " + cadenceSource +
					" " + movementCount +
					" " + elapsedTime.toMillis() +
					"]";
			return s;
		}

		private CadenceData(long timestamp, Rate cadence, int movement, TimePeriod period) {
			this.timestamp = timestamp;
			this.cadenceSource = cadence;
			this.movementCount = movement;
			this.elapsedTime = period;
		}
	}
	
	private void notifyCadenceData(final GenericCadence CadenceData) {
		Logger.info("GenericCadenceHelper", "notifyCadenceData", CadenceData);
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (final GenericCadenceListener listener : listeners) {
					listener.onGenericCadence(CadenceData);
				}
			}
		});
	}
	
	private void processCadencePacket(MeasurementPacket packet) {

		// The casts assume the packet stores these fields with these types; any other type throws
		// ClassCastException.
		Rate cadence = (Rate) packet.getValue(DataField.CADENCE);
		Integer movementCount = (Integer) packet.getValue(DataField.MOVEMENTS);
		TimePeriod elapsedTime = (TimePeriod) packet.getValue(DataField.ELAPSED_WORKOUT_TIME);
		
		// A missing field drops the whole packet without touching the totals.
		if (cadence == null || movementCount == null || elapsedTime == null) {
			Logger.logInsufficient("GenericCadenceHelper", "process_GCMeasurementPacket insufficient data", cadence, movementCount, elapsedTime);
			return;
		}

		synchronized(state) {
			// Accumulate total movementCount.
			if (state.lastMovements < 0 || movementCount < state.lastMovements) {
				state.lastMovements = movementCount;
			} else {
				double dMovementCount = movementCount - state.lastMovements;
				state.totalMovements += dMovementCount;
				state.lastMovements = movementCount;
			}

			// Accumulate total elapsedTime.
			long cadenceEventTimeMs = elapsedTime.toMillis();
			// Same rebasing for time: a backward jump contributes nothing, so the total never
			// decreases. For example 60000 ms then 62500 ms adds 2500.
			if (state.lastElapsedTime < 0 || cadenceEventTimeMs < state.lastElapsedTime) {
				state.lastElapsedTime = cadenceEventTimeMs;
			} else {
				long dEventTimeMs = cadenceEventTimeMs - state.lastElapsedTime;
				state.totalElapsedTime += dEventTimeMs;
				state.lastElapsedTime = cadenceEventTimeMs;
			}

			registerCapability(DataType.GenericCadence);

			// totalMovements is a double and is truncated to int here.
			state.lastData = new CadenceData(packet.getTimeMs(),
					cadence, (int)state.totalMovements, TimePeriod.ofMillis(state.totalElapsedTime));

			notifyCadenceData(state.lastData);
		}
	}

	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {
			case 173: {
				processCadencePacket((MeasurementPacket) packet);
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	private static class CadenceState {

		/**
		 * -1 marks that no packet has been seen yet; the totals start at zero and nothing in this
		 * class resets them.
		 */
		double lastMovements = -1;
		double totalMovements = 0;
		long lastElapsedTime = -1;
		long totalElapsedTime = 0;

		GenericCadence lastData;
	}
}
