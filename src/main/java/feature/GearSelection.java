package feature;

import app.feature.Telemetry;

/**
 * The timestamped front and rear gear selection.
 */
public interface GearSelection extends Telemetry.Timestamped {
}
