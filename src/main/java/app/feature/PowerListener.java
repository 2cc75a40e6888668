package app.feature;

/**
 * A speed value passed to PowerSink.onPower.
 */
public interface PowerListener extends SpeedSource.SpeedValue {

}
