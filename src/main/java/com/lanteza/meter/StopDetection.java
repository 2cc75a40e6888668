/*
 * Loads a run's stop events from the stopDetection table in time order and turns each event into
 * an AxisRange. In each range, minValue is the event's time offset, axis is the event type, step
 * is the total stopped time before the event, and maxValue is the offset minus that stopped time.
 * Instances come from load, which reads the table directly, or from get, which goes through a
 * static cache. initialize must run before get or discard, reset drops the cache and shutdown
 * clears it.
 */
package com.lanteza.meter;

final class StopDetection extends RunBase
{
    private AxisRange[] stops;
    private int count;
    private static ItemCache manager;

    /**
     * Counts rows first. Rows are read only when the count is positive and the run allows its data
     * to be loaded; otherwise stops stays null and count stays 0.
     */
    private StopDetection(int runID)
    {
        super(runID);

        var stopCount = countStops(runID);

        if (stopCount > 0 && !RunStore.isDontLoadRunData(runID))
        {
            count = stopCount;
            stops = new AxisRange[count];

            for (var i = 0; i < count; i += 1)
            {
                stops[i] = new AxisRange();
            }

            var statement = SqlStatement.getCached("SELECT timeOffset, action FROM stopDetection WHERE runID=? ORDER BY timeOffset ASC");
            statement.bindInt(runID);

            // Rows fill the ranges in order, and there is one row per counted stop.
            for (var index = 0; statement.step(); ++index)
            {
                var stopRange = stops[index];
                AxisRange prevStop = null;

                if (index > 0)
                {
                    prevStop = stops[index - 1];
                }

                stopRange.minValue = statement.getFloat();
                stopRange.axis = EventType.fromValue(statement.getInt());

                if (prevStop != null)
                {
                    // Time spent stopped accumulates only across stop events
                    if (prevStop.axis == EventType.Stop || prevStop.axis == EventType.AutoStop)
                    {
                        stopRange.step = prevStop.step + (stopRange.minValue - prevStop.minValue);
                    }
                    else
                    {
                        stopRange.step = prevStop.step;
                    }
                }
                else
                {
                    stopRange.step = 0.0F;
                }

                // Worked example: a Stop at 100, another event type at 130 and a Stop at 200 give
                // steps of 0, 30 and 30, and maxValues of 100, 100 and 170.
                stopRange.maxValue = stopRange.minValue - stopRange.step;
            }
            statement.resetAndDeactivate();
        }
    }

    static void initialize()
    {
        AppLog.logMessage("RunStopDetection init");
        manager = new ChartSpanProvider();
    }

    static void shutdown()
    {
        if (manager != null)
        {
            manager.clear();
        }
    }

    static void reset()
    {
        manager = null;
    }

    /**
     * Bypasses the cache and returns null when the run has no stops or cannot load its data.
     */
    static StopDetection load(int runID)
    {
        var stopDetection = new StopDetection(runID);

        if (stopDetection.getStopCount() == 0)
        {
            return null;
        }

        return stopDetection;
    }

    static void discard(int runID)
    {
        manager.remove(runID);
    }

    /**
     * Returns 0 without querying when the run is flagged not to load its data.
     */
    private int countStops(int runID)
    {
        int count = 0;

        if (!RunStore.isDontLoadRunData(runID))
        {
            var statement = SqlStatement.getCached("SELECT COUNT(*) FROM stopDetection WHERE runID=?");

            statement.bindInt(runID);
            statement.step();
            count = statement.getInt();
            statement.resetAndDeactivate();
        }

        return count;
    }

    static StopDetection get(int runID)
    {
        return (StopDetection)manager.acquire(runID);
    }

    AxisRange[] getStops()
    {
        return stops;
    }

    int getStopCount()
    {
        return count;
    }
}
