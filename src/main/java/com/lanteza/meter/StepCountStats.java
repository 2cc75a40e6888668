/*
 * Graph of step count against run time. buildSeries attaches a SummaryStatistic to the left axis
 * and a SpeedGraph to the right, both following the highlight state, and clears both axes when
 * there are no map styles. reset restores the default time and step-count bounds and the localized
 * title.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCountStats extends GraphView2 {
    StepCountStats(Context inContext) {
        super(inContext);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            SummaryStatistic statPrimary = new SummaryStatistic(getViewport(), 3,
                    DistanceUnit2.None, false);
            statPrimary.setSelected(isHighlighted());
            setLeftAxis(statPrimary);
            SpeedGraph statSecondary = new SpeedGraph(getViewport(), 3,
                    DistanceUnit2.None, false);
            statSecondary.setSelected(isHighlighted());
            setRightAxis(statSecondary);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.StepCountByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.StepCount;
    }

    @Override
    void reset() {
        // super.reset runs first, so the bounds and title set here override whatever the base
        // class restores.
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(0.0f);
        setBottomBound(getDefaultStepCountMax());
        setMinRangeY(getDefaultStepCountMinRange());
        setTitle(AppUtils.localize("StatsItemSteps"));
    }
}
