/*
 * Telemetry interface that registers a SlopeListener for SlopeState updates. Each update adds a
 * grade to the timestamped speed reading.
 */
package app.feature;

public interface TrainerControl extends Telemetry {

	interface SlopeState extends PedalPowerBalance {

		float getGrade();
	}

	interface SlopeListener {

		void onSlope(SlopeState slopeState);
	}

	void setSlopeListener(SlopeListener slopeListener);

	void removeSlopeListener(SlopeListener slopeListener);
}
