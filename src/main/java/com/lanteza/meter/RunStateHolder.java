/*
 * Keeps the run state, a matching meter state and the time of the last change. updateRunState does
 * all of the work: it sets both states, may append a row to the runState table for the current
 * run, writes the state to the meter table and fires RunStateChangedNotification. The other
 * setters each do only one part. setMeterState and setRunStateField change fields without storage
 * or notification. setRunState writes storage without touching the fields.
 */
package com.lanteza.meter;

final class RunStateHolder
{
    private RunState runState = RunState.Ready;
    private RunState2 meterState = RunState2.Ready;
    private TimePoint timestamp = TimePoint.now();

    private void notifyRunStateChanged()
    {
        NotificationCenter.fire("RunStateChangedNotification");
    }

    /**
     * Sets the meter state and timestamp only; the run state, database and listeners are left
     * alone.
     */
    void setMeterState(RunState2 targetState, TimePoint involvedTime)
    {
        meterState = targetState;
        timestamp = involvedTime;
    }

    void setRunStateAt(RunState targetState, TimePoint involvedTime)
    {
        updateRunState(targetState, involvedTime, true);
    }

    void updateRunState(RunState targetState, TimePoint involvedTime, boolean shouldDefer)
    {
        runState = targetState;
        // A state other than these four leaves the meter state as it was.
        if (runState == RunState.Ready)
        {
            meterState = RunState2.Ready;
        }
        else if (runState == RunState.Running)
        {
            meterState = RunState2.Running;
        }
        else if (runState == RunState.Stopped)
        {
            meterState = RunState2.Stopped;
        }
        else if (runState == RunState.Review)
        {
            meterState = RunState2.Review;
        }

        timestamp = involvedTime;
        // A row is appended only when a time is given, RunModel.isRunActive() is false, and the
        // state is Running or Stopped.
        if (involvedTime != null && !RunModel.isRunActive() && (runState == RunState.Running || runState == RunState.Stopped))
        {
            // Append a run state entry after the last stored one of the current run.
            int activeRunId = RunModel.getRunId();
            if (RunStore.isValidRunId(activeRunId))
            {
                int sequenceId = -1;
                TimePoint startTime;
                RunState storedRunState;

                boolean hasNonnegativeIndex = false;
                int maxIndex = 0;

                SqlStatement getRunStates = SqlStatement.getCached("SELECT sequenceID, timeOffset, runState, steps FROM runState WHERE runID=? ORDER BY sequenceID DESC");
                getRunStates.bindInt(activeRunId);
                while (getRunStates.step())
                {
                    // Columns are read in select order, discarding time offset and steps. Rows
                    // come newest first, so the first row fixes the next sequence id: a highest id
                    // of 4 gives 5.
                    maxIndex = getRunStates.getInt();
                    getRunStates.getDouble();
                    storedRunState = RunState.fromCode(getRunStates.getInt());
                    getRunStates.getInt();

                    if (sequenceId < 0)
                    {
                        sequenceId = maxIndex + 1;
                    }

                    if (!hasNonnegativeIndex && storedRunState != RunState.Running)
                    {
                        if (storedRunState == RunState.Stopped)
                        {
                            hasNonnegativeIndex = true;
                        }
                    }
                }
                getRunStates.resetAndDeactivate();

                if (sequenceId < 0)
                {
                    // With no stored rows, the sequence starts at 0.
                    sequenceId = 0;
                }

                startTime = RunModel.getRunStartTime();
                double offset = 0;
                if (startTime != null)
                {
                    // Seconds since the run start, or 0 when the start time is unknown.
                    offset = involvedTime.secondsSince(startTime);
                }

                SqlStatement insertRunState = SqlStatement.getCached("INSERT INTO runState(runID, sequenceID, timeOffset, runState, steps) VALUES(?, ?, ?, ?, 0)");
                insertRunState.bindInt(activeRunId);
                insertRunState.bindInt(sequenceId);
                insertRunState.bindDouble(offset);
                insertRunState.bindInt(runState.getCode());
                insertRunState.stepWithLogging(shouldDefer);
                insertRunState.resetAndDeactivate();
            }
        }

        // The meter table is written on every call, whether or not a row was appended.
        saveRunState(runState, shouldDefer);

        notifyRunStateChanged();
    }

    void setRunStateField(RunState runState)
    {
        this.runState = runState;
    }

    RunState2 getMeterState()
    {
        return meterState;
    }

    RunState getRunState()
    {
        return runState;
    }
    void setRunState(RunState state)
    {
        saveRunState(state, true);
    }
    /**
     * An active run forces Ready with run id -1. Otherwise Ready also stores -1, and any other
     * state stores the current run id. The flag is passed to stepWithLogging.
     */
    void saveRunState(RunState targetState, boolean appendWal)
    {
        boolean isRunning = RunModel.isRunActive();

        int runId = -1;
        if (isRunning)
        {
            targetState = RunState.Ready;
        }
        else if (targetState != RunState.Ready)
        {
            runId = RunModel.getRunId();
        }

        SqlStatement updateMeter = SqlStatement.getCached("UPDATE meter SET runState=?, currentRunID=? WHERE key=1");
        updateMeter.bindInt(targetState.getCode());
        updateMeter.bindInt(runId);
        updateMeter.stepWithLogging(appendWal);
        updateMeter.resetAndDeactivate();
    }
}
