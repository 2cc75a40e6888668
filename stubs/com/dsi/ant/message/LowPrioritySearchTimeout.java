/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.LowPrioritySearchTimeout (not served by
 * any registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.message;

/**
 * A low priority search timeout, counted in steps of 2.5 s.
 */
public enum LowPrioritySearchTimeout {
    TEN_SECONDS(4);

    private final int steps;

    LowPrioritySearchTimeout(int steps) {
        this.steps = steps;
    }

    /**
     * @return the timeout of this many milliseconds, or null
     */
    public static LowPrioritySearchTimeout d(int millis) {
        // Only 10000 matches here, unlike the library, which has more timeouts.
        for (LowPrioritySearchTimeout timeout : values()) {
            if (timeout.steps * 2500 == millis) {
                return timeout;
            }
        }
        return null;
    }

    /**
     * @return the timeout in steps of 2.5 s, as sent
     */
    public int e() {
        return steps;
    }
}
