/*
 * Turns measurement packets into power records. The device's cumulative energy and elapsed-time
 * counters are converted into running totals that keep growing across counter resets. Each packet
 * must carry power, energy and elapsed time; otherwise it is logged and dropped. Totals are
 * updated under the PowerState lock. The capability registration and the handler-posted
 * notification happen after the lock is released.
 */
package app.sensor2;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedPower;
import app.feature.TimedPowerListener;
import app.feature.TimedRecord;
import app.fitness.machine.DataField;
import app.logging.Logger;
import gc.packets.MeasurementPacket;
import units.Energy;
import units.Power;
import units.TimePeriod;

public class GenericPowerHelper extends CharacteristicHelper {

	private final PowerState state = new PowerState();

	@NonNull
	private final CopyOnWriteArraySet<TimedPowerListener> listeners = new CopyOnWriteArraySet<>();

	//
	// listeners
	//

	private void notifyPowerData(final @NonNull TimedPower data) {
		Logger.debug("GenericPowerHelper", "notifyPowerData", data);
		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TimedPowerListener listener : listeners) {
					listener.onPower(data);
				}
			}
		});
	}

	//
	// Power
	//

	private void processPowerPacket(final @NonNull MeasurementPacket measurement) {
		Power power = (Power) measurement.getValue(DataField.POWER);

		Energy energyValue = (Energy) measurement.getValue(DataField.ENERGY);

		TimePeriod elapsedWorkoutTime = (TimePeriod) measurement.getValue(DataField.ELAPSED_WORKOUT_TIME);

		PowerData data;

		// All three fields are required; a packet missing any of them produces no record.
		if (power != null && energyValue != null && elapsedWorkoutTime != null) {
			synchronized (state) {
				double energy = energyValue.getJoules();
				// The first reading only sets the baseline, and a drop is treated as a reset that
				// adds nothing. For example, readings of 100, 150, 20 and 50 J give totals of 0,
				// 50, 50 and 80.
				if (state.lastEnergy >= 0 && energy >= state.lastEnergy) {
					state.totalEnergy += (energy - state.lastEnergy);
				}
				state.lastEnergy = energy;
				
				long elapsed = elapsedWorkoutTime.toMillis();
				// Same baseline-and-reset rule, applied in milliseconds.
				if (state.lastElapsed >= 0 && elapsed >= state.lastElapsed) {
					state.totalElapsed += (elapsed - state.lastElapsed);
				}
				state.lastElapsed = elapsed;
				
				// Power is stored in watts, energy as total joules, and elapsed time as total
				// milliseconds.
				data = new PowerData(measurement.getTimeMs(), power.getWatts(), state.totalEnergy, state.totalElapsed);
				state.latest = data;
			}
			// Runs outside the lock, so notifications from concurrent packets may be posted in a
			// different order than the totals were updated.
			registerCapability(Telemetry.DataType.GenericPower);
			notifyPowerData(data);
		} else {
			Logger.error("GenericPowerHelper", "processGCMeasurementPacket insufficient data", power, energyValue, elapsedWorkoutTime);
		}
	}

	//
	// CharacteristicHelper
	//

	public GenericPowerHelper(@NonNull HostDevice config) {
		super(config);
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
			case 173:
				processPowerPacket((MeasurementPacket) packet);
				break;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	/**
	 * Public immutable record of one power sample with its accumulated totals.
	 */
	public static class PowerData extends TimedRecord implements TimedPower {
		final double power;
		final double energy;
		final long elapsedTime;

		public PowerData(long timeMs, double power, double energy, long elapsedTime) {
			super(timeMs);
			this.power = power;
			this.energy = energy;
			this.elapsedTime = elapsedTime;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(32);
			sb.append("PowerGenericData");
			sb.append(" [");
			sb.append(getTimeMs());
			sb.append(" ");
			sb.append(power);
			sb.append("W");
			sb.append(" ");
			sb.append(energy);
			sb.append("J");
			sb.append(" ");
			sb.append(elapsedTime);
			sb.append("]");
			return sb.toString();
		}
	}

	private static class PowerState {
		TimedPower latest;

		/**
		 * -1 means no baseline yet, since real readings are never negative.
		 */
		double lastEnergy = -1;
		double totalEnergy = 0;
		long lastElapsed = -1;
		long totalElapsed = 0;

	}

}
