/*
 * Marker type that adds nothing beyond what Telemetry.Timestamped declares.
 */
package app.feature;

public interface ControlState extends Telemetry.Timestamped {

}
