/*
 * Loads a run's recorded states from the runState table and builds a timeline of start and stop
 * events whose step accumulates stopped time. Instances come from a shared ItemCache: init must
 * run before get or addEvent, and addEvent evicts the run so the next get rebuilds it. create
 * returns null when the run has no states or is marked not to load.
 */
package com.lanteza.meter;

final class RunStateData extends RunBase
{
    private static ItemCache runStateCache;

    private Sample[] states;
    private int count;
    private AxisRange[] stepSeries;
    /**
     * Number of leading stepSeries entries built from Running and Stopped states; later entries
     * stay default-constructed, yet getStepSeries returns the whole array.
     */
    private int filled;

    private RunStateData(int runID)
    {
        super(runID);

        int count = countRunStates(runID);
        if ((count > 0) && !RunStore.isDontLoadRunData(runID))
        {
            this.count = count;

            states = new Sample[count];
            for (int i=0; i < count; ++i)
                states[i] = new Sample();

            SqlStatement statement = SqlStatement.getCached(
                    "SELECT timeOffset, runState, steps FROM runState " +
                    "WHERE runID=? ORDER BY sequenceID ASC");

            statement.bindInt(runID);

            int i = 0;
            while (statement.step())
            {
                Sample state = states[i++];
                state.distance = statement.getFloat();
                // Columns map by position: timeOffset into distance, runState into lap, and steps
                // into flags. The row count must not exceed the earlier COUNT result.
                state.lap = RunState.fromCode(statement.getInt());
                state.flags = statement.getShort();
            }

            statement.resetAndDeactivate();

            stepSeries = new AxisRange[count];
            for (int j=0; j < count; ++j)
                stepSeries[j] = new AxisRange();

            this.filled = 0;
            for (int j=0; j < count; ++j)
            {
                Sample state = states[j];

                if ((state.lap == RunState.Running) || (state.lap == RunState.Stopped))
                {
                    AxisRange range2 = stepSeries[filled];
                    range2.minValue = state.distance;
                    range2.axis = (state.lap == RunState.Running) ? EventType.Start : EventType.Stop;

                    AxisRange previous = (filled > 0) ? stepSeries[filled-1] : null;

                    if (previous != null)
                    {
                        // Step is the total stopped time so far, growing by the gap after each
                        // Stop; e.g. Start at 0, Stop at 100 and Start at 160 give steps 0, 0, 60
                        // and maxValue 0, 100, 100.
                        if (previous.axis == EventType.Stop)
                            range2.step = previous.step + (range2.minValue - previous.minValue);
                        else
                            range2.step = previous.step;
                    }
                    else
                        range2.step = 0;

                    // maxValue is the offset with all earlier stopped time removed.
                    range2.maxValue = range2.minValue - range2.step;

                    ++filled;
                }
            }
        }
    }

    static void init()
    {
        AppLog.logMessage("RunState init");
        runStateCache = new PrimarySeriesFactory();
    }

    static void close()
    {
        if (runStateCache != null) runStateCache.clear();
    }

    static void reset()
    {
        // After reset, get and addEvent need init to run again.
        runStateCache = null;
    }

    static RunStateData create(int runID)
    {
        RunStateData series = new RunStateData(runID);
        return series.getCount2() == 0 ? null : series;
    }

    static void addEvent(int runID)
    {
        runStateCache.remove(runID);
    }

    private static int countRunStates(int runID)
    {
        int count = 0;

        if (!RunStore.isDontLoadRunData(runID))
        {
            SqlStatement stmt = SqlStatement.getCached("SELECT COUNT(*) FROM runState WHERE runID=?");
            stmt.bindInt(runID);
            stmt.step();
            count = stmt.getInt();
            stmt.resetAndDeactivate();
        }

        return count;
    }

    static RunStateData get(int runID)
    {
        return (RunStateData) runStateCache.acquire(runID);
    }

    Sample[] getRunStates()
    {
        return states;
    }

    int getCount2()
    {
        return count;
    }

    Sample pop()
    {
        // Returns the last state in sequence order, or null when none were loaded.
        return count > 0 ? states[count - 1] : null;
    }

    AxisRange[] getStepSeries()
    {
        return stepSeries;
    }
}
