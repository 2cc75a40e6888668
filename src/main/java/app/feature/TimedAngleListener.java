/*
 * Callback contract through which timed angle messages reach their consumer.
 */
package app.feature;

/**
 * Receives each timed angle message.
 */
public interface TimedAngleListener {

    void onMessage(TimedAngle timedAngle);

}
