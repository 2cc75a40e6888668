package app.feature;

/**
 * Receives running step rates as TimedStepRate values.
 */
public interface GearEventListener {

	void onRunStepRateData(TimedStepRate stepRate);

}
