/*
 * Shows a fixed list of runs, passed in through fragment arguments, as an exportable history whose
 * title, CSV file name and share subject all derive from the header title.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

public final class ExportRunsFragment extends RunHistoryFragment {

    private String headerTitle;
    private ArrayList<Integer> runIds;

    @Override
    String getTitle() {
        return headerTitle;
    }

    @Override
    String getFileName() {
        // Spaces are replaced across the whole name, e.g. "Run Count" gives "Run-Count.csv".
        return AppUtils.format("%s.%s", headerTitle, "csv").replace(" ", "-");
    }

    @Override
    String getShareSubject() {
        return AppUtils.format("%s %s", AppUtils.getAppName(), headerTitle);
    }

    @Override
    void resetRuns() {
        super.resetRuns();
        // Each id becomes a RouteBadge in AllRuns mode; runIds is set in onCreate, so onCreate
        // must have run before this.
        for (int runId : runIds) {
            addRun(new RouteBadge(ViewMode.AllRuns, runId));
        }
        updateSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExportRunsArgs args = new ExportRunsArgs(getArguments());
        runIds = args.getRunIds();
        headerTitle = args.getHeaderTitle();
    }

    /**
     * Typed wrapper over the argument bundle; each setter and getter pair passes the same key
     * string to key(), so the two must stay matched.
     */
    static final class ExportRunsArgs extends ObservingFragment.DialogArgs {

        ExportRunsArgs() {
        }

        ExportRunsArgs(Bundle source) {
            super(source);
        }

        static String getRunCountTitle() {
            return AppUtils.localize("StatsItemRunCount");
        }

        void setHeaderTitle(String value) {
            bundle.putString(key("headerTitle"), value);
        }

        String getHeaderTitle() {
            return bundle.getString(key("headerTitle"));
        }

        void setRunIds(ArrayList<Integer> value) {
            bundle.putIntegerArrayList(key("runIDArray"), value);
        }

        ArrayList<Integer> getRunIds() {
            return bundle.getIntegerArrayList(key("runIDArray"));
        }
    }
}
