package app.feature;

import units.TimeInstant;

public interface DeviceSource {
    /**
     * Returns the start time of this source.
     */
    TimeInstant getStartTime();
}
