/*
 * Produces speed records from two packet types that share one SpeedState. Measurement packets
 * carry speed, horizontal distance and elapsed time, which are turned into running totals that
 * survive counter resets. General-data packets carry a raw distance counter that wraps at 256, an
 * optional speed and a coded elapsed time; these are fed through a CodedTimeAccumulator. Both
 * paths update state under the SpeedState lock, then register the speed capability and post the
 * record to listeners on the handler.
 */
package app.sensor2;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.device.CodedTimeAccumulator;
import app.feature.Telemetry;
import app.feature.TimedSpeed;
import app.feature.TimedSpeedListener;
import app.fitness.machine.DataField;
import app.logging.Logger;
import fec.packets.FecGeneralDataPacket;
import gc.packets.MeasurementPacket;
import units.Distance;
import units.Speed;
import units.TimePeriod;

public class GenericSpeedHelper extends CharacteristicHelper {

	private final SpeedState state = new SpeedState();

	private final CopyOnWriteArraySet<TimedSpeedListener> listeners = new CopyOnWriteArraySet<>();

	//
	// listeners
	//

	private void notifySpeedData(final @NonNull TimedSpeed data) {
		Logger.debug("GenericSpeedHelper", "notifySpeedData", data);
		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TimedSpeedListener listener : listeners) {
					listener.onSpeed(data);
				}
			}
		});
	}

	//
	// Speed
	//

	private void processGeneralDataPacket(final @NonNull FecGeneralDataPacket packet) {
		final long timestampMs = packet.getTimeMs();
		final int rawDistance = packet.getDistance();
		final Double rawSpeedKmh = packet.getSpeed();

		final SpeedData data;
		synchronized (state) {
			// Created lazily on the first general-data packet and reused afterwards.
			if (state.rollingSpeed == null) {
				state.rollingSpeed = new CodedTimeAccumulator(64000, 4, "GenericSpeedHelper");
			}

			// Feeds the coded elapsed time into the accumulator. The total is read back just
			// below, and the last delta is read back later for derived speed.
			state.rollingSpeed.addSample(packet.getElapsedTime(), timestampMs);

			final long totalElapsedTimeMs = state.rollingSpeed.getAccumulatedTime();

			double totalDist = 0;
			double deltaDistM = 0;

			// The first packet only records the baseline, so both its distance delta and its added
			// distance are zero.
			if (state.lastRaw >= 0) {
				totalDist = rawDistance;
				
				// For example, a previous value of 250 and a current value of 5 give -245, which
				// the rollover step corrects to 11 m.
				deltaDistM = totalDist - state.lastRaw;
				// the raw distance wraps around at 256
				if (deltaDistM < 0) {
					deltaDistM += 256;
					// This can still be negative only if raw values fall outside 0 to 255; the
					// delta is then clamped to zero with a warning.
					if (deltaDistM < 0) {
						Logger.warning("GenericSpeedHelper", "processFECGeneralDataPacket expected deltaDistM after rollover", deltaDistM);
						deltaDistM = 0;
					}
				}
				state.totalDistance += deltaDistM;
			}

			state.lastRaw = rawDistance;

			double speedKmh = 0;
			// Uses the packet's speed when present. Otherwise speed is derived as the distance
			// delta times 1000 over the last time delta, so 11 over 2000 ms gives 5.5. It stays
			// zero when the delta is not positive.
			if (rawSpeedKmh != null) {
				speedKmh = rawSpeedKmh;
			} else {
				long lastDeltaMs = state.rollingSpeed.getLastDelta();
				if (lastDeltaMs > 0) {
					speedKmh = (deltaDistM * 1000) / lastDeltaMs;
				}
			}

			Speed speed = Speed.fromSpeedValue(speedKmh);
			Distance distance = Distance.fromMeters(state.totalDistance);
			TimePeriod time = TimePeriod.ofMillis(totalElapsedTimeMs);
			data = new SpeedData(timestampMs, speed, distance, time);
			state.latest = data;
		}
		registerCapability(Telemetry.DataType.GenericSpeed);
		notifySpeedData(data);
	}

	private void processMeasurementPacket(final @NonNull MeasurementPacket measurement) {

		Speed instantaneousSpeed = (Speed) measurement.getValue(DataField.SPEED);

		Distance horizontalDistance = (Distance) measurement.getValue(DataField.HORIZONTAL_DISTANCE);

		TimePeriod elapsedWorkoutTime = (TimePeriod) measurement.getValue(DataField.ELAPSED_WORKOUT_TIME);

		SpeedData data;

		// All three fields are required; otherwise the packet is logged and dropped.
		if (instantaneousSpeed != null && horizontalDistance != null && elapsedWorkoutTime != null) {
			long timestampMs = measurement.getTimeMs();

			double totalDist = horizontalDistance.getLength();
			long totalElapsedTimeMs = elapsedWorkoutTime.toMillis();
			
			synchronized (state) {
				// The first reading sets the baseline, and a drop counts as a reset that adds
				// nothing. For example, 0, 40, 10 and 30 m give totals of 0, 40, 40 and 60.
				if (state.lastRaw >= 0 && totalDist >= state.lastRaw) {
					state.totalDistance += (totalDist - state.lastRaw);
				}
				state.lastRaw = totalDist;
				
				if (state.lastElapsed >= 0 && totalElapsedTimeMs >= state.lastElapsed) {
					state.totalElapsed += (totalElapsedTimeMs - state.lastElapsed);
				}
				state.lastElapsed = totalElapsedTimeMs;

				// Speed is passed through as reported, while distance and time are the accumulated
				// totals.
				data = new SpeedData(timestampMs, instantaneousSpeed, Distance.fromMeters(state.totalDistance), TimePeriod.ofMillis(state.totalElapsed));
				state.latest = data;
			}

			registerCapability(Telemetry.DataType.GenericSpeed);
			notifySpeedData(data);

		} else {
			Logger.error("GenericSpeedHelper", "processGCMeasurementPacket insufficient data", instantaneousSpeed, horizontalDistance, elapsedWorkoutTime);
		}
	}

	//
	// CharacteristicHelper
	//

	public GenericSpeedHelper(@NonNull HostDevice config) {
		super(config);
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
			case 173:
				processMeasurementPacket((MeasurementPacket) packet);
				break;
			case 235:
				processGeneralDataPacket((FecGeneralDataPacket) packet);
				break;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	/**
	 * Immutable snapshot of speed, total distance and total time at one timestamp.
	 */
	private static class SpeedData implements TimedSpeed {
		final long timeMs;

		@Override
		public long getTimeMs() {
			return timeMs;
		}

		final Speed speed;
		final Distance distance;
		final TimePeriod time;

		private SpeedData(long timeMs, @NonNull Speed speed, @NonNull Distance distance, @NonNull TimePeriod time) {
			this.timeMs = timeMs;
			this.speed = speed;
			this.distance = distance;
			this.time = time;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(32);
			sb.append("SpeedCapabilityData");
			sb.append(" [");
			sb.append(timeMs);
			sb.append(" ");
			sb.append(speed);
			sb.append(" ");
			sb.append(distance);
			sb.append(" ");
			sb.append(time.toMillis());
			sb.append("]");
			return sb.toString();
		}
	}

	private static class SpeedState {
		TimedSpeed latest; // Latest speed data

		CodedTimeAccumulator rollingSpeed; // Elapsed time accumulated from general data packets

		/**
		 * Both packet paths read and write lastRaw and totalDistance; -1 means no baseline yet.
		 */
		double lastRaw = -1;
		double totalDistance = 0;
		
		/**
		 * Used only by the measurement path; general-data time comes from rollingSpeed.
		 */
		long lastElapsed = -1;
		long totalElapsed = 0;

	}
}
