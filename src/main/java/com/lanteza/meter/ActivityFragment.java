/*
 * Shows the run history for one activity, whose id arrives in the fragment arguments through
 * ActivityPrefs and is read once in onCreate. resetRuns rebuilds the list from RunCache, keeping
 * runs whose activity, or that activity's summary activity, has that id. The title and share
 * subject use the activity's name, and the export file name uses its id.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

// Lists the runs recorded for one activity.
public final class ActivityFragment extends RunHistoryFragment {

    /**
     * Zero when the arguments carry no id, since getSummaryActivityId defaults to 0; every other
     * override reads it after onCreate has set it.
     */
    private int activityId;

    /**
     * Typed view over an argument Bundle that stores the activity id under
     * key("summaryActivityID").
     */
    static final class ActivityPrefs extends DialogArgs {
        ActivityPrefs() {
            super();
        }

        ActivityPrefs(final Bundle bundle) {
            super(bundle);
        }

        static String getSectionName() {
            return AppUtils.localize("Activities");
        }

        int getSummaryActivityId() {
            return bundle.getInt(key("summaryActivityID"), 0);
        }

        void setSummaryActivityId(final int value) {
            bundle.putInt(key("summaryActivityID"), value);
        }
    }

    @Override
    public final void onCreate(final Bundle state) {
        super.onCreate(state);
        activityId = new ActivityPrefs(getArguments()).getSummaryActivityId();
    }

    @Override
    final String getShareSubject() {
        final Activity2 activity = Activity2.getById(activityId);
        return AppUtils.format("%s %s %s", AppUtils.getAppName(),
                AppUtils.localize("Activity"), activity.getNameOrDefault());
    }

    @Override
    final String getFileName() {
        // For id 7 this yields Activity-7.csv.
        return AppUtils.format("Activity-%d.%s", activityId, "csv").replace(" ", "-");
    }

    @Override
    final void resetRuns() {
        super.resetRuns();
        final ArrayList<RunCache.RunCacheEntry> runs = RunCache.getRuns();
        // Walks the cache from the end, so runs are added in reverse cache order.
        for (int i = runs.size() - 1; i >= 0; --i) {
            final RunCache.RunCacheEntry run = runs.get(i);
            // Runs with a non-zero getTemperature() value are left out.
            if (run.getTemperature() != 0) {
                continue;
            }
            // getSexValue() is used as the activity id; a child activity is folded into its
            // summary activity, so runs of any activity grouped under activityId also match.
            Activity2 activity = Activity2.getById(run.getSexValue());
            final Activity2 summary = activity.getSummaryActivity();
            if (summary != null) {
                activity = summary;
            }
            if (activity.getActivityId() == activityId) {
                addRun(new RouteBadge(ViewMode.AllRuns, run.getRunId()));
            }
        }
        // The selection is refreshed only after all matching runs have been added.
        updateSelection();
    }

    @Override
    final String getTitle() {
        return Activity2.getById(activityId).getNameOrDefault();
    }

}
