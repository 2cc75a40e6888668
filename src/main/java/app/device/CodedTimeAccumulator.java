package app.device;

import app.logging.TagLogger;

/**
 * Accumulates a time period from a 16-bit rolling device time counter.
 * A new sample is only accumulated if the last sample was received using {@link #addSample(int, long)} less than {@link #maxGapMs} before,
 * and the device time delta does not differ too much from the system time delta.
 * No filtering is done.
 */
public class CodedTimeAccumulator {

    private static class TimeAccumulatorState {
        long lastSystemTime = 0L;
        long lastDelta;
        long accumulated;
        int lastRawTime = 0;
        boolean updated = false;
        boolean hasPrevious;
    }

    private final TimeAccumulatorState accumulator = new TimeAccumulatorState();
    private final int maxGapMs;
    private final int ticksPerSecond;
    private final TagLogger LOG;

    /**
     *
     * @param maxGapMs max gap in milliseconds between samples before the state is reset
     * @param ticksPerSecond constant rate at which the value increases
     * @param tag suffix for the log tag
     */
    public CodedTimeAccumulator(int maxGapMs, int ticksPerSecond, String tag) {
        this.maxGapMs = maxGapMs;
        this.ticksPerSecond = ticksPerSecond;
        LOG = new TagLogger("CodedTimeAccumulator-" + tag);
    }

    /**
     * Adds a new sample to the time accumulator.
     * @param time an event time tick
     * @param received the system time in ms the sample was received
     * @return true if the time was added, otherwise this sample was ignored
     */
    public boolean addSample(final int time, final long received) {
        synchronized (accumulator) {
            // is received sample too long after last, or repeated
            final long deltaSystemTimeMs = received - accumulator.lastSystemTime;
            // Gap uses system time; the first sample only primes the state and is never
            // accumulated.
            final boolean tooLongSinceLastValue = deltaSystemTimeMs > maxGapMs;

            if (accumulator.hasPrevious) {
                // A repeated tick count is ignored without updating lastSystemTime, so repeats do
                // not extend the gap window.
                if (accumulator.lastRawTime == time) {
                    LOG.verbose("add ignoring deltaDeviceTimeRawMs 0");
                    accumulator.updated = false;
                } else if (tooLongSinceLastValue) {
                    LOG.error("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
                    accumulator.lastSystemTime = received;
                    accumulator.lastRawTime = time;
                    accumulator.updated = false;
                } else {
                    // Masking to 16 bits handles counter wraparound; with 1024 ticks/s, raw 65500
                    // to 100 is 136 ticks, which is about 133 ms.
                    final long deltaDeltaTime = Math.round((0xffff & (time - accumulator.lastRawTime)) * 1000.0d / ticksPerSecond);
                    final long deltaDeltas = Math.abs(deltaDeltaTime - deltaSystemTimeMs);
                    // A device delta more than 10 s away from the system delta is taken as a
                    // glitch; the sample re-bases without accumulating.
                    if (deltaDeltas > 10000) {
                        LOG.error("add deltaDeltasMs too big ", deltaDeltas);
                        accumulator.lastSystemTime = received;
                        accumulator.lastRawTime = time;
                        accumulator.updated = false;
                    } else {
                        accumulator.lastDelta = deltaDeltaTime;
                        // Accumulated in milliseconds; getLastDelta keeps its old value on ignored
                        // samples.
                        accumulator.accumulated += deltaDeltaTime;
                        accumulator.lastSystemTime = received;
                        accumulator.lastRawTime = time;
                        accumulator.updated = true;
                    }
                }
            } else {
                accumulator.hasPrevious = true;
                accumulator.lastSystemTime = received;
                accumulator.lastRawTime = time;
                accumulator.updated = false;
            }

            return accumulator.updated;
        }
    }

    /**
     * @return the accumulated time period.
     */
    public long getAccumulatedTime() {
        synchronized (accumulator) {
            return accumulator.accumulated;
        }
    }

    /**
     * @return the last accumulated delta time period.
     */
    public long getLastDelta() {
        synchronized (accumulator) {
            return accumulator.lastDelta;
        }
    }

    /**
     * @return the last raw device time
     */
    public int getLastRawTime() {
        synchronized (accumulator) {
            return accumulator.lastRawTime;
        }
    }

}
