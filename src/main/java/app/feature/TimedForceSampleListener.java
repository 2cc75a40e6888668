/*
 * Callback contract through which force samples reach their consumer.
 */
package app.feature;

/**
 * Receives each new timed force sample.
 */
public interface TimedForceSampleListener {

    void onChange(TimedForceSample timedForceSample);

}
