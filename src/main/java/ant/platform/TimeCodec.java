package ant.platform;

import androidx.annotation.NonNull;

import units.TimeInstant;

import java.util.concurrent.TimeUnit;

public class TimeCodec {

    /**
     * Convert a Unix time in millis to seconds since 1989-12-31 00:00 UTC (631065600000 ms).
     *
     * @param unixtimeMillis in millis
     * @return seconds since 1989-12-31 00:00 UTC
     */
    @SuppressWarnings("SameParameterValue")
    public static long toGarminTime(long unixtimeMillis) {
        // Integer division truncates toward zero, e.g. 631065601999 ms gives 1 second.
        return (unixtimeMillis - 631065600000L) / 1000;
    }


    /**
     * Create the quarter-hours for the total of duration
     *
     * @param minutes the total minutes to be converted.
     * @return the number of whole quarter-hours.
     */
    public static int toQuarterHours(int minutes) {
        // Truncates toward zero: 44 minutes gives 2, -20 gives -1.
        return minutes / 15;
    }


    /**
     * Create the quarter-hours for the total of duration
     *
     * @param time the duration.
     * @return the total duration in unit quarter-hours.
     */
    public static int getDurationInQuarterHours(@NonNull TimeInstant time) {
        int durationSec = time.getOffsetSeconds();
        // Seconds are truncated to whole minutes first: 3599 s gives 59 minutes, then 3
        // quarter-hours.
        int totalMinutes = (int) TimeUnit.SECONDS.toMinutes(durationSec);
        return toQuarterHours(totalMinutes);
    }
}
