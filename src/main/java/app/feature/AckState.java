/*
 * Marker type that adds nothing beyond what Telemetry.Timestamped declares.
 */
package app.feature;

public interface AckState extends Telemetry.Timestamped {

}
