/*
 * Turns a rate curve into simulated revolution events. Callers pass a rising count to nextEvent.
 * It returns null before the scheduled time; otherwise it returns one pair of running index and
 * time in 1/1024 s, then schedules the next event from the rate at that count.
 */
package app.simdevice;

import app.util.Pair;
import mapping.RangeMapper;
import mapping.ValueMapper;

class RevolutionCounter {
    final ValueMapper rateCurve;

    RevolutionCounter(double minRate, double maxRate, double cycleTime) {
        rateCurve = new RangeMapper(minRate, maxRate, cycleTime);
    }

    long eventCount = 0;
    // -1 until the first call sets it
    long nextEventTime = -1;
    // Event time in 1/1024 s ticks
    double eventTime = 0.;

    Pair<Long,Long> lastEvent;

    public Pair<Long,Long> nextEvent(long count) {
        if (nextEventTime == -1)
            nextEventTime = count;

        Pair<Long,Long> returnEvent = null;
        if (count >= nextEventTime) {
            // Convert rpm to milliseconds between events
            double msPerEvent = 1.0 / rateCurve.valueAt(count) * 60 * 1000;

            returnEvent = new Pair<>(eventCount, Math.round(eventTime));
            eventCount++;
            // Steps from the old schedule, not from count, so after a long gap each call returns
            // one event until it catches up. A rate of 60 gives 1000 ms here and 1024 ticks below.
            nextEventTime = (long)(nextEventTime + msPerEvent);
            eventTime += (msPerEvent * 1024) / 1000;
        }
        lastEvent = returnEvent;
        return lastEvent;
    }
}
