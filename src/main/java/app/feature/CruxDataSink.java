package app.feature;

/**
 * Timestamped sample handed to DataSinkListener.onSample.
 */
public interface CruxDataSink extends Telemetry.Timestamped {

}
