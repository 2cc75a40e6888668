/*
 * Configures a speed-by-time graph that can show pace instead of speed. setDistanceUnit and
 * setPaceMode only store values. buildSeries and reset read those values, so a change takes effect
 * on the next call to either. buildSeries chooses the left and right axes, and reset sets the
 * bounds, minimum ranges, title and subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class SpeedGraphSeries extends GraphView2 {
    private DistanceUnit2 units;
    private boolean showPace;

    SpeedGraphSeries(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            // Both axes get 3, the stored unit and the current highlight state. The right axis
            // receives showPace, while the left axis always receives false.
            HorizontalChartAxis series1 = new SummaryStatistic(getViewport(), 3, units, false);
            series1.setSelected(isHighlighted());
            setLeftAxis(series1);
            ScaledMetricGraph series2 = new ScaledMetricGraph(getViewport(), 3, units, showPace);
            series2.setSelected(isHighlighted());
            setRightAxis(series2);
        } else {
            // When getMapStyles() returns null, both axes are cleared.
            setLeftAxis(null);
            setRightAxis(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 value) {
        units = value;
    }

    void setPaceMode(boolean value) {
        showPace = value;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.SpeedByTime;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Speed;
    }

    @Override
    void reset() {
        super.reset();
        setLeftBound(getDefaultTimeMin());
        setRightBound(getDefaultTimeMax());
        // The minimum x range is the default maximum time, the same value used as the right bound.
        setMinRangeX(getDefaultTimeMax());
        if (this.showPace) {
            // The top bound is 0 in both modes. In pace mode, the bottom bound and minimum y range
            // come from the unit's pace steps; in speed mode they come from the default speed
            // ranges.
            setTopBound(0.0f);
            setBottomBound(paceStepMajor(this.units));
            setMinRangeY(paceStepMinor(this.units));
        } else {
            setTopBound(0.0f);
            setBottomBound(getDefaultSpeedRange());
            setMinRangeY(getDefaultSpeedMinRange());
        }
        if (showPace) {
            setTitle(AppUtils.localize("GraphViewLabelPace"));
            // Any unit other than Miles or Kilometers, including null, selects the nautical-mile
            // keys.
            if (units == DistanceUnit2.Miles) {
                setSubtitle(AppUtils.localize("majorPaceMeasureMiles"));
            } else if (units == DistanceUnit2.Kilometers) {
                setSubtitle(AppUtils.localize("majorPaceMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorPaceMeasureNauticalMiles"));
            }
        } else {
            setTitle(AppUtils.localize("GraphViewLabelSpeed"));
            if (units == DistanceUnit2.Miles) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureMiles"));
            } else if (units == DistanceUnit2.Kilometers) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
            }
        }
    }
}
