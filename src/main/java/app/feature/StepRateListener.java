/*
 * Callback contract through which running step rates reach their consumer.
 */
package app.feature;

/**
 * Receives running step rates as TimedStepRate values.
 */
public interface StepRateListener {

	void onRunStepRateData(TimedStepRate stepRate);

}
