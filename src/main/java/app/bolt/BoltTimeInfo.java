/*
 * Immutable holder for a time instant, its time zone and an offset in seconds, implementing
 * BBoltTimeInfo; toString is the only member here that reads the fields.
 */
package app.bolt;

import java.util.TimeZone;

import app.bolt.common.BBoltTimeInfo;
import units.TimeInstant;

public class BoltTimeInfo implements BBoltTimeInfo {
    private final TimeInstant time;
    private final TimeZone timeZone;
    /**
     * Stored apart from timeZone; the constructor doesn't compare the two.
     */
    private final int timeZoneOffsetSec;

    public BoltTimeInfo(TimeInstant time, TimeZone timeZone, int timeZoneOffsetSec) {
        this.time = time;
        this.timeZone = timeZone;
        this.timeZoneOffsetSec = timeZoneOffsetSec;
    }


    @Override
    public String toString() {
        return "BBoltTimeInfoImplem [time=" + time + " timeZone=" + timeZone + " timeZoneOffsetSec=" + timeZoneOffsetSec + "]";
    }


}
