/*
 * Derives wheel RPM from successive readings of a cumulative revolution count and a wrapping event
 * time. A first reading, or one arriving after timeout seconds without a refresh, resets the state
 * with RPM -1. The next reading with a later event time only primes the calculator, and each later
 * one yields a new RPM.
 */
package com.lanteza.meter;

final class WheelRevCalculator {
    private int accumWheelRevs;
    boolean enabled;
    private boolean primed;
    private int wheelRpm;
    private short wheelTime;
    private double updateTime;

    WheelRevCalculator() {
        this.primed = false;
        this.wheelRpm = -1;
        this.accumWheelRevs = 0;
        this.updateTime = -1.0;
    }

    int getAccumWheelRevs() {
        return this.accumWheelRevs;
    }

    int getWheelRpm() {
        return this.wheelRpm;
    }

    void update(final int accumWheelRevs, final short wheelTime, final int timeResolution, final double timeout) {
        final double nowSeconds = TimePoint.nowSeconds();

        if (this.updateTime >= 0.0 && nowSeconds - this.updateTime < timeout) {
            // wheel event time counts in ticks of 1/timeResolution second and wraps around
            final short elapsedTicks = (short)(wheelTime - this.wheelTime);

            // A zero or negative tick difference, such as a repeated event time, changes neither
            // the RPM nor updateTime.
            if (elapsedTicks > 0) {
                if (this.primed) {
                    final int revDelta = accumWheelRevs - this.accumWheelRevs;

                    if (revDelta > 0) {
                        // Revolutions per elapsed second, times 60: 3 revolutions over 2048 ticks
                        // at resolution 1024 give 3 / 2.0 * 60 = 90 RPM.
                        this.wheelRpm = (int)Math.round(revDelta / (elapsedTicks / (double)timeResolution) * 60.0);
                    }
                    else {
                        this.wheelRpm = 0;
                    }
                    // updateTime moves only when an RPM is computed, so if the event time stops
                    // advancing, the next reading after timeout seconds resets RPM to -1.
                    this.updateTime = nowSeconds;
                }
                else {
                    this.primed = true;
                }
            }
        }
        else {
            this.primed = false;
            this.wheelRpm = -1;
            this.updateTime = nowSeconds;
        }

        this.accumWheelRevs = accumWheelRevs;
        this.wheelTime = wheelTime;
    }

    double getUpdateTime() {
        return this.updateTime;
    }

    @Override
    public String toString() {
        final Object[] args = new Object[7];
        args[0] = this.accumWheelRevs;
        args[1] = this.accumWheelRevs;
        args[2] = this.wheelTime;
        args[3] = this.wheelTime;
        args[4] = this.wheelRpm;
        args[5] = AppUtils.formatSpeed(AppUtils.distanceMeasure, AppUtils.speedFromRpm(this.wheelRpm, (AppUtils.wheelDiameter > 0.0) ? AppUtils.wheelDiameter : 0.6604), true);
        args[6] = AppUtils.formatDate(TimePoint.ofSeconds(this.updateTime), true);
        return AppUtils.format("accumWheelRevs=%d(0x%x), wheelTime=%d(0x%x), instantWheelRPM=%d(%s), updateTime=%s", args);
    }
}
