package com.lanteza.meter;

import android.content.Context;

/**
 * Speed or pace graph over run time for one distance unit.
 */
final class SpeedGraphView2 extends GraphView2 {
    private DistanceUnit2 unit;
    private boolean showPace;

    SpeedGraphView2(Context context) {
        super(context);
    }

    void setUnit(DistanceUnit2 unit) {
        this.unit = unit;
    }

    void setShowPace(boolean showPace) {
        this.showPace = showPace;
    }

    @Override
    void createGraphLayers() {
        // With no graph data, both layers are cleared so nothing stale is drawn.
        if (getGraphData() != null) {
            GraphLayer leftAxis = new SummaryStatistic(getGraphContext(), 3, unit, false);
            leftAxis.setSelected(isGraphSelected());
            setPrimaryLayer(leftAxis);
            ScaledMetricGraph speedGraph = new ScaledMetricGraph(getGraphContext(), 3, unit, showPace);
            speedGraph.setSelected(isGraphSelected());
            speedGraph.setTicksHighlighted(getGraphData().areTicksHighlighted());
            setSecondaryLayer(speedGraph);
            return;
        }
        setPrimaryLayer(null);
        setSecondaryLayer(null);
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
    void setupAxes() {
        super.setupAxes();
        setXMinimum(computeXMinimum());
        setXMaximum(computeXMaximum());
        setXInterval(computeXInterval());
        setYInterval(computeYInterval(unit));
        // Pace is the inverse of speed, so the slowest speed gives the upper pace bound and the
        // fastest gives the lower one. For example, 10 km/h is a pace of 6 min/km and 12 km/h is 5
        // min/km.
        if (showPace) {
            setUpperBound((float) AppUtils.speedToPace(getSlowestSpeed(unit)));
            setLowerBound((float) AppUtils.speedToPace(getFastestSpeed(unit)));
            setAxisTitle(AppUtils.localize("GraphViewLabelPace"));
            if (unit == DistanceUnit2.Miles) {
                setUnitLabel(AppUtils.localize("majorPaceMeasureMiles"));
            } else if (unit == DistanceUnit2.Kilometers) {
                setUnitLabel(AppUtils.localize("majorPaceMeasureKilometers"));
            } else {
                setUnitLabel(AppUtils.localize("majorPaceMeasureNauticalMiles"));
            }
        } else {
            setUpperBound(getUpperSpeed(unit));
            setLowerBound(getLowerSpeed(unit));
            setAxisTitle(AppUtils.localize("GraphViewLabelSpeed"));
            if (unit == DistanceUnit2.Miles) {
                setUnitLabel(AppUtils.localize("majorSpeedMeasureMiles"));
            } else if (unit == DistanceUnit2.Kilometers) {
                setUnitLabel(AppUtils.localize("majorSpeedMeasureKilometers"));
            } else {
                setUnitLabel(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
            }
        }
    }
}
