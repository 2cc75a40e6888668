package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of step count against run time, with a left axis for summary statistics and a right axis
 * for speed.
 */
final class StepCountStats extends GraphView2 {
    StepCountStats(Context inContext) {
        super(inContext);
    }

    @Override
    void buildStatsViews() {
        // Without a run both axes are cleared, so no stale views remain.
        if (getRun() != null) {
            SummaryStatistic statPrimary = new SummaryStatistic(getContext(), 3,
                    DistanceUnit2.None, false);

            statPrimary.setSelected(isSelectable());
            setLeftAxis(statPrimary);

            SpeedGraph statSecondary = new SpeedGraph(getContext(), 3,
                    DistanceUnit2.None, false);

            statSecondary.setSelected(isSelectable());
            // The right axis takes its target speed from the current run.
            statSecondary.setTargetSpeed(getRun().getSpeedTarget());
            setRightAxis(statSecondary);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getStatsType() {
        return MetricGraphType.StepCountByRunTime;
    }

    @Override
    MetricType getItemType() {
        return MetricType.StepCount;
    }

    @Override
    void applyDefaults() {
        // The super defaults are applied first, and the corner and centre values set below then
        // replace them.
        super.applyDefaults();

        setTopLeftStat(getTopLeftValue());
        setBottomLeftStat(getBottomLeftValue());
        setTopRightStat(getTopRightValue());
        setBottomRightStat(getBottomRightValue());
        setCenterStat(getCenterValue());
        setCenterLabel(getCenterLabel());

        setTitle(AppUtils.localize("StatsItemSteps"));
        setSubtitle(null);
    }
}
