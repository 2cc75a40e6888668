/*
 * Lists every path-only run that was not imported, newest start time first, as pre-selected badges
 * for export. It also supplies the share subject and the CSV file name.
 */
package com.lanteza.meter;

final class PathsExport extends RunHistoryFragment {
    @Override
    String getShareSubject() {
        return AppUtils.format(
                "%s %s",
                AppUtils.getAppName(),
                AppUtils.localize("Paths")
        );
    }

    @Override
    void resetRuns() {
        super.resetRuns();
        // The cached statement yields one runID per step. It is released with resetAndDeactivate
        // after the last row.
        SqlStatement stmt = SqlStatement.getCached("SELECT runID FROM run WHERE pathOnly=1 AND import=0 ORDER BY startTime DESC");
        while (stmt.step()) {
            int runId = stmt.getInt();
            RouteBadge run = new RouteBadge(ViewMode.AllPaths, runId);
            run.setSelected(true);
            addRun(run);
        }
        stmt.resetAndDeactivate();
    }

    @Override
    String getFileName() {
        // Yields "Paths.csv".
        return AppUtils.format("Paths.%s", "csv");
    }
}
