/*
 * Integrates a series of rate samples into an accumulated event count with the trapezoid rule and
 * derives the average rate over the whole span. The constructor records the first sample. Each
 * addSample adds the area between the previous sample and the new one, and getAvgRate divides the
 * total by the elapsed time.
 */
package app.sensor2;

import app.logging.Logger;

public class Integrator {
    
    public enum RateUnit {
        PER_MINUTE,
        PER_SECOND
    }
    
    private final RateUnit unit;
    /**
     * Events accumulated since the first sample. Rates are converted to events per millisecond
     * before they are integrated.
     */
    private double accumEvents;
    private long samples;
    private long firstTimeMs;
    private long lastTimeMs;
    private long lastInterval;
    private double lastRate;
    private double lastArea;
    private double lastEventsPerMs;
    
    /**
     * @param rate The most recent instantaneous rate in the given unit
     * @param timeMs Current timestamp
     */
    public Integrator(RateUnit unit, double rate, long timeMs) {
        this.unit = unit;
        this.lastRate = rate;
        this.lastEventsPerMs = toPerMs(unit, rate);
        this.lastTimeMs = timeMs;
        this.firstTimeMs = timeMs;
        // The constructor counts as the first sample, so samples starts at 1.
        this.samples++;
    }
    
    private static double toPerMs(RateUnit unit, double rate) {
        switch (unit) {
            case PER_MINUTE:
                return rate / 60000.0;
            case PER_SECOND:
                return rate / 1000.0;
            default:
                Logger.logAssert("Unexpected enum constant " + unit);
                return 0;
        }
    }
    
    public double getAccumEvents() {
        return accumEvents;
    }
    
    public long getElapsedMs() {
        return lastTimeMs - firstTimeMs;
    }
    
    /**
     * @return The average computed rate in the given unit
     */
    public double getAvgRate() {
        // Before any area has accumulated, for example with no second sample or with all rates
        // zero, the last instantaneous rate is returned. This also avoids dividing by a zero
        // elapsed time.
        if (accumEvents == 0) return lastRate;
        
        double deltaMs = lastTimeMs - firstTimeMs;
        double deltaOfrate = accumEvents / deltaMs;
        switch (unit) {
            case PER_MINUTE:
                return deltaOfrate * 1000 * 60;
            case PER_SECOND:
                return deltaOfrate * 1000;
            default:
                Logger.logAssert("Unexpected enum constant " + unit);
                return 0;
        }
    }
    
    /**
     * @return The most recent instantaneous rate in the given unit
     */
    public double getLastRate() {
        return lastRate;
    }
    
    public void addSample(double rate, long timeMs) {
        lastInterval = timeMs - lastTimeMs;
        double eventRatePerMs = toPerMs(unit, rate);
        // Example in PER_MINUTE: 60 at 0 ms and then 120 at 1000 ms give 0.001 and 0.002
        // events/ms, so area = 0.001*1000 + 0.001*1000*0.5 = 1.5 events, and getAvgRate returns
        // 1.5/1000*60000 = 90.
        lastArea = lastEventsPerMs * lastInterval + (eventRatePerMs - lastEventsPerMs) * lastInterval * 0.5; // trapezoid area
        accumEvents += lastArea;
        lastEventsPerMs = eventRatePerMs;
        samples++;
        lastRate = rate;
        lastTimeMs = timeMs;
    }
    
    @Override
    public String toString() {
        return "Integrator [" + unit + " lastEventsPerMs=" + lastEventsPerMs + " accumEvents=" + accumEvents + " samples=" + samples + " lastTimeMs=" + lastTimeMs
                + " firstTimeMs=" + firstTimeMs + " lastRate=" + lastRate + " avgRate=" + getAvgRate() + "]";
    }
    
}
