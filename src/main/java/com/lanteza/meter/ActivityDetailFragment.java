/*
 * Shows the run history narrowed to one activity, whose id is read from the fragment arguments in
 * onCreate. The title, share subject and export file name are all derived from that id, so
 * onCreate must run before any of them. ActivityPrefs wraps the argument bundle so that the code
 * creating the fragment and the fragment itself use the same key.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

public final class ActivityDetailFragment extends RunHistoryFragment
{

    private int activityId;

    @Override
    String getShareSubject()
    {
        // Looks up the activity each time rather than caching it, so a renamed activity shows its
        // current name.
        final Activity2 activity = Activity2.getById(activityId);
        return AppUtils.format("%s %s %s",
                AppUtils.getAppName(),
                AppUtils.localize("Activity"),
                activity.getNameOrDefault());
    }

    @Override
    void resetRuns()
    {
        super.resetRuns();

        // Walks the cache from last to first, so runs are added in reverse cache order. A run is
        // kept only when its getSexValue equals activityId and its getTemperature is zero.
        final ArrayList<RunCache.RunCacheEntry> runs = RunCache.getRuns();
        for (int i = runs.size() - 1; i >= 0; --i) {
            final RunCache.RunCacheEntry run = runs.get(i);
            if (run.getSexValue() == activityId && run.getTemperature() == 0) {
                addRun(new RouteBadge(ViewMode.AllRuns, run.getRunId()));
            }
        }

        // Runs once, after every matching run has been added.
        updateSelection();
    }

    @Override
    String getTitle()
    {
        final Activity2 activity = Activity2.getById(activityId);
        return activity.getNameOrDefault();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final ActivityPrefs args = new ActivityPrefs(getArguments());
        activityId = args.getActivityId();
    }

    @Override
    String getFileName()
    {
        // For example, activityId 12 gives "Activity-12.csv". Any space in the formatted result
        // would become a hyphen.
        return AppUtils.format("Activity-%d.%s", activityId, "csv")
                .replace(" ", "-");
    }

    static final class ActivityPrefs extends ObservingFragment.DialogArgs
    {

        ActivityPrefs()
        {
        }

        static String getPrefsName()
        {
            return AppUtils.localize("Activities");
        }

        ActivityPrefs(Bundle bundle)
        {
            super(bundle);
        }

        int getActivityId()
        {
            // Returns 0 when the bundle has no value under this key.
            return bundle.getInt(key("activityID"), 0);
        }

        void setActivityId(int value)
        {
            bundle.putInt(key("activityID"), value);
        }
    }
}
