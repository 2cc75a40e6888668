package app.feature;

/**
 * Receives each CruxDataSink sample.
 */
public interface DataSinkListener {

	void onSample(CruxDataSink cruxDataSink);

}
