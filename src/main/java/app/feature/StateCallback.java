package app.feature;

/**
 * Receives each new timed force sample.
 */
public interface StateCallback {

    void onChange(TimedForceSample timedForceSample);

}
