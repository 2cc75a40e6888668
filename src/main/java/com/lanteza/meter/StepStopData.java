/*
 * Loads a run's step-stop detection events, ordered by time offset, into AxisRange entries, making
 * sure the timeline opens with a Start event and folding stopped time into each step. init must
 * run before get or addEvent, and addEvent evicts the run from the cache. create yields null when
 * nothing loads or the query throws.
 */
package com.lanteza.meter;

final class StepStopData extends RunBase
{
    private static ItemCache stepStopCache;
    private AxisRange[] events;
    /**
     * Number of meaningful events, which can be one less than the events array length.
     */
    private int count;

    private StepStopData(int runID)
    {
        super(runID);

        int count = countEvents(runID);
        AxisRange previous;

        // room for a synthetic leading Start event
        if (count > 0) count++;

        if (count > 0)
        {
            this.count = count;
            SqlStatement stmt = null;

            try
            {
                events = new AxisRange[count];
                for (int i = 0; i < count; ++i)
                    events[i] = new AxisRange();

                stmt = SqlStatement.getCached(
                        "SELECT timeOffset, action FROM stepStopDetection " +
                                "WHERE runID=? ORDER BY timeOffset ASC");

                stmt.bindInt(runID);

                int i = 0;
                while (stmt.step())
                {
                    AxisRange range = events[i];

                    previous = (i > 0) ? events[i - 1] : null;

                    float x = stmt.getFloat();
                    EventType type = EventType.fromValue(stmt.getInt());

                    // If the first row is not a Start, slot 0 gets a synthetic Start at zero and
                    // the row moves to slot 1; otherwise the reserved slot goes unused and count
                    // drops by one.
                    if ((i == 0) && (type != EventType.Start))
                    {
                        range.minValue = 0;
                        range.axis = EventType.Start;
                        range.step = 0;
                        range.maxValue = 0;

                        ++i;
                        range = events[i];
                        previous = (i > 0) ? events[i - 1] : null;
                    }
                    else if (i == 0) this.count--;

                    range.minValue = x;
                    range.axis = type;

                    if (previous != null)
                    {
                        // AutoStop counts like Stop; e.g. rows Stop at 30 and Start at 50 give a
                        // synthetic Start followed by steps 0, 0, 20 and maxValue 0, 30, 30.
                        if ((previous.axis == EventType.Stop) || (previous.axis == EventType.AutoStop))
                            range.step = previous.step + (range.minValue - previous.minValue);
                        else
                            range.step = previous.step;
                    }
                    else
                        range.step = 0;

                    range.maxValue = range.minValue - range.step;
                    ++i;
                }

                stmt.resetAndDeactivate();
            }
            catch (Exception ex)
            {
                if (stmt != null) stmt.resetAndDeactivate();
                // Any failure while reading leaves no events, so create returns null.
                this.count = 0;
                this.events = null;
            }
        }
    }

    static void init()
    {
        AppLog.logMessage("RunStepStopDetection init");
        stepStopCache = new SecondarySeriesFactory();
    }

    static void close()
    {
        if (stepStopCache != null) stepStopCache.clear();
    }

    static void reset()
    {
        stepStopCache = null;
    }

    static StepStopData create(int runID)
    {
        StepStopData series = new StepStopData(runID);
        return series.getCount3() == 0 ? null : series;
    }

    static void addEvent(int runID)
    {
        stepStopCache.remove(runID);
    }

    /**
     * Returns zero without querying when the run is marked not to load, which leaves events null.
     */
    private int countEvents(int runID)
    {
        int count = 0;

        if (!RunStore.isDontLoadRunData(runID))
        {
            SqlStatement stmt = SqlStatement.getCached(
                    "SELECT COUNT(*) FROM stepStopDetection WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            count = stmt.getInt();
            stmt.resetAndDeactivate();
        }

        return count;
    }

    static StepStopData get(int runID)
    {
        return (StepStopData) stepStopCache.acquire(runID);
    }

    AxisRange[] getEvents()
    {
        return events;
    }

    int getCount3()
    {
        return count;
    }
}
