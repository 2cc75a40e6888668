/*
 * Lets one call through per period and reports later calls within that period as throttled.
 */
package util;

import units.TimePeriod;

/**
 * Limits how often something happens: after a call that lets it through, further calls within the
 * period report that the limit holds.
 */
public class RateLimiter {

    private final long periodMs;

    /**
     * -1 means nothing has passed yet, so the first call always passes.
     */
    private long lastPassMs = -1;

    public RateLimiter(long periodMs) {
        this.periodMs = periodMs;
    }

    /**
     * @return true within the period after the last call that returned false; false otherwise,
     * which starts a new period
     */
    public synchronized boolean isThrottled() {
        final long nowMs = TimePeriod.nowMillis();
        // Example: with period 1000 and a pass at 5000, a call at 5999 is throttled, while one at
        // 6000 passes and starts a new period.
        if (lastPassMs >= 0 && nowMs - lastPassMs < periodMs) {
            return true;
        }
        lastPassMs = nowMs;
        return false;
    }
}
