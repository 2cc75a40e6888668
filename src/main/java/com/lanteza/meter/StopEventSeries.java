/*
 * Exposes one run's stop events from StopDetection as a series and answers whether the run was
 * stopped at a given time. The model is fetched once when the series is built, size2 counts its
 * stops, and isStoppedAt finds the event kind for a time, using bracketAtTime for times between
 * the first and last events.
 */
package com.lanteza.meter;

/**
 * Series of stop events for one run, read through StopDetection.
 */
class StopEventSeries extends ValueSource {
    private final StopDetection model;

    private StopEventSeries(int id) {
        super(id);
        // Kept for the series' lifetime; size2 treats a null result as no events.
        model = StopDetection.get(id);
    }

    /**
     * Returns null when the run id is not valid or the run has no stop events, so callers never
     * get an empty series.
     */
    static StopEventSeries createIfValid(int id) {
        // Invalid ids never reach the constructor, so StopDetection.get is never asked for them.
        if (RunStore.isValidRunId(id)) {
            StopEventSeries result = new StopEventSeries(id);
            if (result.size2() != 0)
                return result;
        }
        return null;
    }

    /**
     * Times before the first event take the first event's kind, and times after the last take the
     * last event's kind.
     */
    boolean isStoppedAt(double time2) {
        // The first and last checks compare against minValue, so the events are expected in time
        // order.
        AxisRange[] values = model.getStops();
        int length = values.length;

        // With no stop events the run is never treated as stopped.
        if (length > 0) {
            // Example: with events at 10 (Stop) and at 50 (another kind), time 5 returns true and
            // time 60 returns false.
            if (time2 <= values[0].minValue) {
                EventType kind = values[0].axis;
                // Stop and AutoStop count as stopped; every other kind counts as moving.
                return kind == EventType.Stop || kind == EventType.AutoStop;

            } else if (time2 >= values[length - 1].minValue) {
                EventType kind = values[length - 1].axis;
                return kind == EventType.Stop || kind == EventType.AutoStop;

            } else {
                // Use the exact match when there is one, otherwise the fallback index
                Bracket bracket = bracketAtTime(time2);
                // A negative match index means no exact event at this time, so the fallback index
                // is used instead.
                int index = bracket.index();
                EventType kind = (index > -1) ? values[index].axis : values[bracket.lowerIndex()].axis;
                return kind == EventType.Stop || kind == EventType.AutoStop;
            }
        }

        return false;
    }

    @Override
    int size2() {
        // Counts zero when StopDetection has no model for this run.
        return (model != null) ? model.getStopCount() : 0;
    }
}
