/*
 * Draws speed, or pace when pace mode is on, over run time in a chosen distance unit.
 * setDistanceUnit and setPaceMode only store fields, so their effect appears at the next
 * buildSeries or reset. buildSeries creates both axes only when map styles are present and clears
 * them otherwise. reset restores the default time window and sets the y range, title and subtitle
 * for the mode and unit.
 */
package com.lanteza.meter;

import android.content.Context;

final class SpeedGraphView2 extends GraphView2 {
    private DistanceUnit2 unit;
    private boolean showPace;

    SpeedGraphView2(Context context) {
        super(context);
    }

    void setDistanceUnit(DistanceUnit2 unit) {
        this.unit = unit;
    }

    void setPaceMode(boolean showPace) {
        this.showPace = showPace;
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            // Both axes share the viewport, the value 3 and the unit, and both copy the current
            // highlight; only the right axis receives showPace.
            HorizontalChartAxis leftAxis = new SummaryStatistic(getViewport(), 3, unit, false);
            leftAxis.setSelected(isHighlighted());
            setLeftAxis(leftAxis);
            ScaledMetricGraph speedGraph = new ScaledMetricGraph(getViewport(), 3, unit, showPace);
            speedGraph.setSelected(isHighlighted());
            setRightAxis(speedGraph);
            return;
        }
        setLeftAxis(null);
        setRightAxis(null);
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.SpeedByRunTime;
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
        // The minimum x range equals the default maximum time.
        setMinRangeX(getDefaultTimeMax());
        // Top is 0 in both modes. In pace mode, the bottom and minimum y range come from
        // paceStepMajor and paceStepMinor for the unit; in speed mode they come from the default
        // speed ranges.
        if (this.showPace) {
            setTopBound(0.0f);
            setBottomBound(paceStepMajor(this.unit));
            setMinRangeY(paceStepMinor(this.unit));
        } else {
            setTopBound(0.0f);
            setBottomBound(getDefaultSpeedRange());
            setMinRangeY(getDefaultSpeedMinRange());
        }
        if (showPace) {
            setTitle(AppUtils.localize("GraphViewLabelPace"));
            // Any unit other than Miles or Kilometers gets the nautical-mile subtitle; the speed
            // branch below does the same.
            if (unit == DistanceUnit2.Miles) {
                setSubtitle(AppUtils.localize("majorPaceMeasureMiles"));
            } else if (unit == DistanceUnit2.Kilometers) {
                setSubtitle(AppUtils.localize("majorPaceMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorPaceMeasureNauticalMiles"));
            }
        } else {
            setTitle(AppUtils.localize("GraphViewLabelSpeed"));
            if (unit == DistanceUnit2.Miles) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureMiles"));
            } else if (unit == DistanceUnit2.Kilometers) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
            }
        }
    }
}
