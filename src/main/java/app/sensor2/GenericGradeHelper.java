/*
 * Pulls the grade angle out of measurement packets of a single packet type, keeps the newest value
 * as a timestamped record, and posts it to grade listeners on the handler thread. The grade
 * capability is registered whenever a packet actually carries a grade, so packets without one
 * leave both the capability and the listeners untouched.
 */
package app.sensor2;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.feature.TimedGrade;
import app.feature.TimedGradeListener;
import app.fitness.machine.DataField;
import app.logging.Logger;
import gc.packets.MeasurementPacket;
import units.Angle;

public class GenericGradeHelper extends CharacteristicHelper {

	private final GradeState state = new GradeState();

	@NonNull
	private final CopyOnWriteArraySet<TimedGradeListener> listeners = new CopyOnWriteArraySet<>();

	//
	// listeners
	//

	private void notifyGradeData(final @NonNull TimedGrade data) {
		Logger.debug("GenericGradeHelper", "notifyGradeData", data);
		if (listeners.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (TimedGradeListener listener : listeners) {
					listener.onGrade(data);
				}
			}
		});
	}

	//
	// Grade
	//

	private void processGradePacket(final @NonNull MeasurementPacket measurement) {
		// Measurement packets without a grade field yield null and are dropped without logging.
		Angle grade = (Angle) measurement.getValue(DataField.GRADE);
		if (grade != null) {
			synchronized (state) {
				// Registered again on every grade sample, not only on the first one.
				registerCapability(Telemetry.DataType.GenericGrade);
				state.latest = new GradeData(measurement.getTimeMs(), grade);
				// Posting inside the lock keeps the notification order the same as the order of
				// updates to latest.
				notifyGradeData(state.latest);
			}
		}
	}

	//
	// CharacteristicHelper
	//

	public GenericGradeHelper(@NonNull HostDevice config) {
		super(config);
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
			case 173:
				processGradePacket((MeasurementPacket) packet);
				break;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	/**
	 * Immutable snapshot that pairs the packet timestamp with the grade angle.
	 */
	private static class GradeData implements TimedGrade {
		final long timeMs;
		final Angle data;

		private GradeData(long timeMs, @NonNull Angle data) {
			this.timeMs = timeMs;
			this.data = data;
		}

		@Override
		public long getTimeMs() {
			return timeMs;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(32);
			sb.append("GradeGenericData");
			sb.append(" [");
			sb.append(getTimeMs());
			sb.append(" ");
			sb.append(data);
			sb.append("]");
			return sb.toString();
		}
	}

	private static class GradeState {
		/**
		 * Only ever written in the code shown.
		 */
		TimedGrade latest;
	}
}
