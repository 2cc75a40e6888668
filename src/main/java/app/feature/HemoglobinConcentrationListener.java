/*
 * Callback contract through which hemoglobin concentration samples reach their consumer.
 */
package app.feature;

/**
 * Receives each TimedHemoglobinConcentration sample.
 */
public interface HemoglobinConcentrationListener {

	void onSample(TimedHemoglobinConcentration concentration);

}
