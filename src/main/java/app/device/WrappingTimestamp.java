/*
 * Converts a 16-bit device tick counter that wraps into a millisecond device time anchored to
 * system time. The first call, or any call arriving more than maxGapMs after the previous one,
 * re-anchors the time to the system clock and restarts tick accumulation. Other calls add the
 * wrapped tick difference to a running total and derive the device time from it.
 */
package app.device;

import app.logging.TagLogger;

public class WrappingTimestamp {

    private final int maxGapMs;
    private final int ticksPerSecond;
    private final TagLogger logger;

    private boolean resetPending = true;
    private int lastCounter = 0;
    private long accumulatedTicks = 0;

    private long previousSystemTime = 0; // system time when we last got the counter  - just used to detect gaps
    private long baseSystemTime = 0;

    private long initialTime = 0;
    private long currentDeviceTimeMs = 0; // device time seen from system time
    private long lastDeltaMs;
    private long overflowCount = 0;

    public WrappingTimestamp(int maxGapMs, int ticksPerSecond, String name) {
        super();
        this.maxGapMs = maxGapMs;
        this.ticksPerSecond = ticksPerSecond;
        this.logger = new TagLogger("WFTimestamp3-" + name);
     }

    public long getCurrentDeviceTimeMs() {
        return currentDeviceTimeMs;
    }

    public long getLastDeltaMs() {
        return lastDeltaMs;
    }

    /**
     * @return if value changed
     */
    public boolean update(int counter, long systemTimeMs) {

        long deltaSystemTimeMs = systemTimeMs - previousSystemTime;

        boolean firstValueEver = (initialTime == 0);
        boolean tooLongSinceLastValue = deltaSystemTimeMs > maxGapMs;

        // first value or gap too long: restart from the system time
        if (firstValueEver || tooLongSinceLastValue) {
            accumulatedTicks = 0;
            // Zeroing lastCounter means the return value after a reset is simply whether the
            // counter is non-zero.
            lastCounter = 0;
            resetPending = true;
            ++overflowCount;
            baseSystemTime = systemTimeMs;
            currentDeviceTimeMs = systemTimeMs;

            if (firstValueEver) {
                initialTime = systemTimeMs;
            }

            if (tooLongSinceLastValue) {
                logger.warn("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);

            }
        } else {
            // Masking to 16 bits gives the forward tick count across a wrap. With last 65500 and
            // counter 100, (100 - 65500) & 0xFFFF = 136 ticks, which at 1024 ticks per second adds
            // about 133 ms.
            int tickDelta = (counter - lastCounter) & 0x0FFFF;

            long tickDeltaMs = Math.round(1000.0 * tickDelta / ticksPerSecond);
            accumulatedTicks += tickDelta;

            // Converting the total ticks each time, rather than summing rounded per-update values,
            // keeps rounding error from building up.
            long accumulateMs = Math.round(1000.0*accumulatedTicks/ticksPerSecond);
            long newDeviceTime = baseSystemTime + accumulateMs;
            lastDeltaMs = newDeviceTime - currentDeviceTimeMs;
            currentDeviceTimeMs = newDeviceTime;

            resetPending = false;
        }

        boolean changed = (counter != lastCounter);
        previousSystemTime = systemTimeMs; // system time when we last got the counter  - just used to detect gaps
        lastCounter = counter; // rolling counter
        return changed;
    }


    @Override
    public String
    toString() {
        return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount + "]";
    }

}
