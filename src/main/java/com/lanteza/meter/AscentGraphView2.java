/*
 * Draws ascent against run time. buildSeries attaches a left and a right series built from the
 * stored distance unit when map styles exist, and clears both axes otherwise. reset restores the
 * default time and ascent bounds, the title and a unit subtitle. setDistanceUnit must be called
 * before buildSeries or reset for the unit to reach them.
 */
package com.lanteza.meter;

import android.content.Context;

final class AscentGraphView2 extends GraphView2 {

    private DistanceUnit2 units;

    AscentGraphView2(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            HorizontalChartAxis series = new SummaryStatistic(getViewport(), 3,
                    units, false);
            series.setSelected(isHighlighted());
            setLeftAxis(series);
            ConvertedValueSeries timeSeries = new ConvertedValueSeries(getViewport(), 3, units, false);
            timeSeries.setSelected(isHighlighted());
            setRightAxis(timeSeries);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 units) {
        this.units = units;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.AscentByRunTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Ascent;
    }

    @Override
    void reset() {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        setMinRangeX(getDefaultTimeMax());
        setTopBound(getDefaultAscentMin());
        setBottomBound(getDefaultAscentMax());
        setTitle(AppUtils.localize("GraphViewLabelAscent"));
        // Any value other than Miles or Kilometers, including a unit that was never set and is
        // still null, falls through to the nautical miles subtitle.
        if (units == DistanceUnit2.Miles) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
        } else if (units == DistanceUnit2.Kilometers) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
        } else {
            setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
        }
    }
}
