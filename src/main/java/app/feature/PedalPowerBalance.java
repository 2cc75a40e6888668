/*
 * Marker type: being a SpeedSource.SpeedValue, it carries a timestamp and a speed reading and adds
 * nothing more.
 */
package app.feature;

public interface PedalPowerBalance extends SpeedSource.SpeedValue {

}
