/*
 * Holds one power sample with -1 marking unset values. toString() prints the balance only when
 * powerBalance is 0 or more, so the default -1.0 leaves it out and 52.0 prints as 52.0%.
 */
package com.lanteza.meter;

final class PowerReading {
    int instantPower = -1;
    double powerBalance = -1.0;
    double updateTime = -1.0;
    boolean balanceLeft;

    @Override
    public String toString() {
        if (powerBalance >= 0.0) {
            return AppUtils.format("instantPower=%d, powerBalance=%.1f%%, balanceReference=%s, updateTime=%s", instantPower, powerBalance, balanceLeft ? "left" : "unknown", AppUtils.formatDate(TimePoint.ofSeconds(updateTime), true));
        } else {
            return AppUtils.format("instantPower=%d, updateTime=%s", instantPower, AppUtils.formatDate(TimePoint.ofSeconds(updateTime), true));
        }
    }
}
