package app.feature;

/**
 * Receives each timed angle message.
 */
public interface ControlListener {

    void onMessage(TimedAngle timedAngle);

}
