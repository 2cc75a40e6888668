/*
 * Heart-rate graph plotted against distance. reset sets an x range of one distance step in the
 * unit given to setDistanceUnit and a y range from the default heart-rate values. buildSeries
 * attaches a left and a right axis series only while map styles exist.
 */
package com.lanteza.meter;

import android.content.Context;

final class HeartRateGraphView extends GraphView2 {

    private DistanceUnit2 dataSource;

    HeartRateGraphView(final Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // Without map styles both axes are cleared. Otherwise each axis series takes the current
        // viewport, the stored distance unit and the highlighted state.
        if (getMapStyles() != null) {
            final ConvertedGraphView convertedSeries = new ConvertedGraphView(getViewport(), 5, dataSource, false);
            convertedSeries.setSelected(isHighlighted());
            setLeftAxis(convertedSeries);
            final DirectMeasure measureSeries = new DirectMeasure(getViewport(), 3, dataSource, false);
            measureSeries.setSelected(isHighlighted());
            setRightAxis(measureSeries);
        } else {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    void setDistanceUnit(final DistanceUnit2 type) {
        dataSource = type;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.HeartRate;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.HeartRateByDistance;
    }

    @Override
    void reset() {
        super.reset();
        // The x range starts at zero and spans one distanceStep of the last unit set, which is
        // null until setDistanceUnit is called. Top and bottom take the default minimum and
        // maximum heart rates.
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.dataSource));
        setMinRangeX(distanceStep(this.dataSource));
        setTopBound(getDefaultHeartRateMin());
        setBottomBound(getDefaultHeartRateMax());
        setMinRangeY(getDefaultHeartRateMinRange());
        setTitle(AppUtils.localize("GraphViewLabelHeartRate"));
        setSubtitle(AppUtils.localize("heartRateMeasurePlu"));
    }
}
