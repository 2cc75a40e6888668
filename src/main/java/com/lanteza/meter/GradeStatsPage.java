/*
 * Graph page for grade plotted against distance, with one series on each axis built from the
 * chosen distance unit. buildSeries() and reset() both read statsSource, so setDistanceUnit()
 * should come before them.
 */
package com.lanteza.meter;

import android.content.Context;

final class GradeStatsPage extends GraphView2 {

    private DistanceUnit2 statsSource;

    GradeStatsPage(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // Without map styles both axes are cleared and nothing is plotted. With them, each series
        // follows the page's highlight state.
        if (getMapStyles() != null) {
            ConvertedGraphView series = new ConvertedGraphView(getViewport(),
                    5, statsSource, false);
            series.setSelected(isHighlighted());
            setLeftAxis(series);
            DistanceGraphView auxSeries = new DistanceGraphView(getViewport(),
                    3, statsSource, false);
            auxSeries.setSelected(isHighlighted());
            setRightAxis(auxSeries);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 val) {
        statsSource = val;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.GradeByDistance;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Grade;
    }

    @Override
    void reset() {
        super.reset();
        // The x range starts as one distance step from zero and cannot shrink below one step. The
        // y limits come from the default grade range.
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.statsSource));
        setMinRangeX(distanceStep(this.statsSource));
        setTopBound(getDefaultGradeMin());
        setBottomBound(getDefaultGradeMax());
        setMinRangeY(getDefaultGradeMinRange());
        setTitle(AppUtils.localize("StatsItemGrade"));
    }

}
