package app.feature;

/**
 * Receives each TimedHemoglobinConcentration sample.
 */
public interface DataSinkListener {

	void onSample(TimedHemoglobinConcentration concentration);

}
