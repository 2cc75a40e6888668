package app.feature;

/**
 * Receives gear events as SpeedState values.
 */
public interface GearEventListener {

	void onRunStepRateData(SpeedState gearEvent);

}
