/*
 * Configures a grade-versus-run-time graph. reset applies the default time and grade bounds and
 * the title, and buildSeries builds both axes for the stored distance unit, or clears them when
 * getMapStyles() is null.
 */
package com.lanteza.meter;

import android.content.Context;

final class GradeRunTimeGraph extends GraphView2
{
    private DistanceUnit2 distanceUnit;

    GradeRunTimeGraph(final Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            final SummaryStatistic timeAxis = new SummaryStatistic(getViewport(), 3, this.distanceUnit, false);
            setLeftAxis(timeAxis);
            DistanceGraphView gradeSeries = new DistanceGraphView(getViewport(), 3, this.distanceUnit, false);
            setRightAxis(gradeSeries);
        }
        else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    /**
     * Must be set before buildSeries, which passes the unit to both axes.
     */
    void setDistanceUnit(final DistanceUnit2 distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.GradeByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Grade;
    }

    @Override
    void reset() {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        // The minimum x range equals the default time maximum, not the width between the time
        // defaults.
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultGradeMin());
        setBottomBound(getDefaultGradeMax());
        setMinRangeY(getDefaultGradeMinRange());
        setTitle(AppUtils.localize("StatsItemGrade"));
    }
}
