package com.lanteza.meter;

import android.content.Context;

final class GradeRunTimeGraph extends GraphView2
{
    private DistanceUnit2 distanceUnit;

    GradeRunTimeGraph(final Context context) {
        super(context);
    }

    /**
     * Grade is plotted against run time. The time axis still takes the distance unit, so set it
     * before this runs.
     */
    @Override
    void configureSeries() {
        if (this.getRun() != null) {
            final SummaryStatistic timeAxis = new SummaryStatistic(this.getDataStore(), 3, this.distanceUnit, false);
            timeAxis.setSettings(this.getSettings());
            this.setXSeries(timeAxis);

            GradeSeries gradeSeries = new GradeSeries(this.getDataStore(), 3, this.distanceUnit, false);
            gradeSeries.setSettings(this.getSettings());
            gradeSeries.setElevationSource(this.getRun().getElevationSource());
            this.setYSeries(gradeSeries);
        }
        else {
            this.setXSeries(null);
            this.setYSeries(null);
        }
    }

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
    void configureAxes() {
        // Grade limits do not depend on the distance unit, and the unit label is always a percent
        // sign.
        super.configureAxes();
        this.setMinimumSpan(this.gradeMinimumSpan());
        this.setInitialSpan(this.gradeInitialSpan());
        this.setGridStep(this.gradeGridStep());
        this.setMaximumValue(this.gradeMaximum());
        this.setMinimumValue(this.gradeMinimum());
        this.setDecimalPlaces(this.gradeDecimalPlaces());
        this.setAxisTitle(AppUtils.localize("StatsItemGrade"));
        this.setUnitLabel("%");
    }
}
