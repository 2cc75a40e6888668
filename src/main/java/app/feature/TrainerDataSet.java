/*
 * Marker type that adds nothing beyond what Telemetry.Timestamped declares.
 */
package app.feature;

public interface TrainerDataSet extends Telemetry.Timestamped {

}
