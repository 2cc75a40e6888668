/*
 * Immutable timed sample of cumulative crank revolutions, carrying speed, accumulated period and
 * the device's own revolution count. For the scaled-sample interface, getScale exposes the
 * cumulative count and getUnit the speed. withTime returns an advanced copy instead of changing
 * this one.
 */
package app.sensor2;

import app.feature.ScaledSampleSource;
import app.feature.TimedRecord;
import units.AngularSpeed;

class CrankRevsData extends TimedRecord implements ScaledSampleSource.ScaledSample {

    private final int devRevs;
    private final AngularSpeed speed;
    private final long revs;
    private final long period;

    public CrankRevsData(long timeMs, int devRevs, AngularSpeed speed, long revs, long period) {
        super(timeMs);
        this.devRevs = devRevs;
        this.speed = speed;
        this.revs = revs;
        this.period = period;
    }

    /**
     * The copy keeps revs and devRevs unchanged. With addElapsed, the period grows by the time
     * gap: period 3000 moved from time 10000 to 12500 becomes 5500. With setSpeedZero, the speed
     * is replaced by ZERO.
     */
    public CrankRevsData withTime(long newTimeMs, boolean addElapsed, boolean setSpeedZero) {
        AngularSpeed newSpeed = setSpeedZero ? AngularSpeed.ZERO : getUnit();
        long newPeriod = period;
        if (addElapsed) {
            long elapsedMs = newTimeMs - getTimeMs();
            newPeriod += elapsedMs;
        }
        return new CrankRevsData(newTimeMs, devRevs, newSpeed, revs, newPeriod);
    }

    public long getPeriod() {
        return period;
    }

    @Override
    public double getScale() {
        return revs;
    }

    @Override
    public AngularSpeed getUnit() {
        return speed;
    }

    @Override
    public String toString() {
        return "CrankRevsData [revs=" + revs + " period=" + period + " devRevs=" + devRevs + " spd=" + speed + " " + getTimeMs() + "]";
    }
}
