package app.feature;

import units.TimeInstant;

public interface DeviceSource {
    /**
     * Returns the timestamp of this source.
     */
    TimeInstant getTimestamp();
}
