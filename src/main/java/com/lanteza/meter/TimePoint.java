package com.lanteza.meter;

import java.util.Calendar;
import java.util.Date;

/**
 * Date subclass for instants expressed in seconds as doubles. Seconds are converted to
 * milliseconds and rounded to the nearest millisecond, so 2.5 s becomes 2500 ms and 0.0004 s
 * becomes 0. Instances are not changed by these helpers; the arithmetic methods return new
 * TimePoints.
 */
final class TimePoint extends Date {
    static TimePoint now() {
        return new TimePoint();
    }

    static TimePoint fromSeconds(double epochSeconds) {
        return new TimePoint(epochSeconds);
    }

    static TimePoint addSeconds(double seconds, TimePoint instant) {
        return instant.plusSeconds(seconds);
    }

    static TimePoint nowPlusSeconds(double seconds) {
        return addSeconds(seconds, new TimePoint());
    }

    static TimePoint ofSeconds(double epochSeconds) {
        return new TimePoint(epochSeconds);
    }

    int compareInstant(TimePoint other) {
        return compareTo(other);
    }

    TimePoint plusSeconds(double seconds) {
        // Adds the rounded millisecond offset and wraps the result in a new instance, leaving this
        // one unchanged.
        return new TimePoint(new Date(getTime() + Math.round(seconds * 1000)));
    }

    /**
     * Returns this when both instants are equal, and the other one only when it is strictly
     * earlier.
     */
    TimePoint earlierOf(TimePoint other) {
        TimePoint result = this;
        long thisTime = getTime();
        long otherTime = other.getTime();
        if (thisTime < otherTime) {
            result = this;
        }
        else if (otherTime < thisTime) {
            result = other;
        }
        return result;
    }

    boolean isSameInstant(TimePoint other) {
        return getTime() == other.getTime();
    }

    /**
     * Returns this on a tie, and the other one only when it is strictly later.
     */
    TimePoint laterOf(TimePoint other) {
        TimePoint result = this;
        long thisTime = getTime();
        long otherTime = other.getTime();
        if (thisTime > otherTime) {
            result = this;
        }
        else if (otherTime > thisTime) {
            result = other;
        }
        return result;
    }

    double toEpochSeconds() {
        return getTime() / 1000.0;
    }

    /**
     * Positive when the argument is earlier: 90500 ms minus 30000 ms gives 60.5.
     */
    double secondsSince(TimePoint earlier) {
        return (getTime() - earlier.getTime()) / 1000.0;
    }

    /**
     * Reads the clock on each call, so two calls on the same instance can differ.
     */
    double secondsFromNow() {
        return (getTime() - new Date().getTime()) / 1000.0;
    }

    /** The same as secondsFromNow(): negative for a time in the past. */
    double timeIntervalSinceNow() {
        return secondsFromNow();
    }

    static double nowSeconds() {
        return System.currentTimeMillis() / 1000.0;
    }

    double epochSeconds() {
        return toEpochSeconds();
    }

    TimePoint(double epochSeconds) {
        super(Math.round(epochSeconds * 1000));
    }

    TimePoint(long epochMillis) {
        super(epochMillis);
    }

    TimePoint(Date instant) {
        super(instant.getTime());
    }

    /**
     * Uses the calendar's instant via its Date, ignoring its time zone, which Date does not store.
     */
    TimePoint(Calendar instant) {
        this(instant.getTime());
    }

    /**
     * Inherits Date's no-argument constructor, so the instance holds the current time.
     */
    TimePoint() {
    }
}
