/*
 * Shows the run history for one plan. onCreate reads the plan ID from the fragment arguments, and
 * resetRuns fills the list with each run whose activity belongs to that plan. The title and share
 * subject are built from the plan's name.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class PlanDetail extends RunHistoryFragment {

    @Override
    void resetRuns() {
        super.resetRuns();
        SqlStatement query = SqlStatement.getCached("SELECT runID FROM run LEFT JOIN planActivity ON run.activityID=planActivity.activityID WHERE planActivity.planID=? AND competitorID=?");
        query.bindInt(planID);
        // Binds 0 for competitorID after planID, matching the order of the two placeholders.
        query.bindInt(0);
        while(query.step())
            addRun(new RouteBadge(ViewMode.Best, query.getInt()));
        query.resetAndDeactivate();
    }

    @Override
    String getFileName() { return AppUtils.format("Plan-%d.%s", planID, "csv").replace(" ", "-"); }

    @Override
    String getTitle() {
        PlanStore plan = PlanStore.getPlanById(planID);
        return plan != null ? plan.getName().getValue() : null;
    }

    @Override
    String getShareSubject() {
        PlanStore plan = PlanStore.getPlanById(planID);
        // Without a stored plan, the subject drops the name but keeps the app name and the
        // localized word.
        return plan != null ? AppUtils.format("%s %s %s", AppUtils.getAppName(), AppUtils.localize("Plan"), plan.getName().getValue()) : AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.localize("Plan"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlanPrefs args = new PlanPrefs(getArguments());
        // A missing planID argument reads as 0.
        planID = args.getPlanId();
    }

    private int planID;

    final static class PlanPrefs extends ObservingFragment.DialogArgs {

        PlanPrefs() { }
        PlanPrefs(Bundle bundle) { super(bundle); }

        static String historyTitle() { return AppUtils.localize("History"); }

        int getPlanId() { return bundle.getInt(key("planID"), 0); }

        void setPlanId(int planId) { bundle.putInt(key("planID"), planId); }
    }
}
