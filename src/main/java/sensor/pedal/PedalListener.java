/*
 * Marker interface that adds no members to Telemetry.Timestamped and is the type passed to
 * onSensorAttached.
 */
package sensor.pedal;

import app.feature.Telemetry;

public interface PedalListener extends Telemetry.Timestamped {}
