/*
 * Holds the run id shared by the series and data classes, plus a start time that is reset on
 * construction and on every refresh. The start time is 5 seconds past now when isActiveRun holds
 * and -1 otherwise; count is always 0.
 */
package com.lanteza.meter;

class RunBase {
    final int runId;
    private double startTime;
    private final int count;

    RunBase(int runId) {
        this.runId = runId;
        count = 0;
        resetStartTime();
    }

    double getStartTime() {
        return startTime;
    }

    int getRunId() {
        return runId;
    }

    int getCount() {
        return count;
    }

    boolean refresh() {
        resetStartTime();
        return true;
    }

    boolean isActiveRun(int runId) {
        // True only when the model's active run id matches and RunModel.isRunActive() returns
        // false.
        return RunModel.getActiveRunId() == runId && !RunModel.isRunActive();
    }

    private void resetStartTime() {
        startTime = isActiveRun(runId) ? TimePoint.nowSeconds() + 5.0 : -1.0;
    }
}
