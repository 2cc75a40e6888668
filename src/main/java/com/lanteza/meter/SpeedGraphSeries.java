package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of speed, or pace, over time for the chosen distance units.
 */
final class SpeedGraphSeries extends GraphView2 {
    private DistanceUnit units;
    private boolean showPace;

    SpeedGraphSeries(Context context) {
        super(context);
    }

    /**
     * Both series take the current units and showPace, so setUnits and setShowPace take effect
     * only on the next rebuild.
     */
    @Override
    void rebuildSeries() {
        // With no data source, both series are cleared.
        if (getDataSource() != null) {
            HorizontalChartAxis series1 = new SummaryStatistic(getOwner(), 3, units, false);
            series1.setSelected(isSeriesSelected());
            setPrimarySeries(series1);

            ScaledMetricGraph series2 = new ScaledMetricGraph(getOwner(), 3, units, showPace);
            series2.setSelected(isSeriesSelected());
            series2.setTicksHighlighted(getDataSource().areTicksHighlighted());
            setSecondarySeries(series2);
        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    void setUnits(DistanceUnit value) {
        units = value;
    }

    void setShowPace(boolean value) {
        showPace = value;
    }

    @Override
    MetricGraphType getType() {
        return MetricGraphType.SpeedByTime;
    }

    @Override
    MetricType getKind() {
        return MetricType.Speed;
    }

    @Override
    void updateLabels() {
        super.updateLabels();

        setXMin(computeXMin());
        setXMax(computeXMax());
        setXStep(computeXStep());
        setYStep(computeYStep(units));

        // In pace mode the Y limits come from speeds converted to pace. Units other than miles and
        // kilometers get the nautical-mile labels.
        if (showPace) {
            setYMin((float) AppUtils.speedToPace(speedForPaceMin(units)));
            setYMax((float) AppUtils.speedToPace(speedForPaceMax(units)));
            setAxisTitle(AppUtils.localize("GraphViewLabelPace"));
            if (units == DistanceUnit.Miles) {
                setAxisUnits(AppUtils.localize("majorPaceMeasureMiles"));
            } else if (units == DistanceUnit.Kilometers) {
                setAxisUnits(AppUtils.localize("majorPaceMeasureKilometers"));
            } else {
                setAxisUnits(AppUtils.localize("majorPaceMeasureNauticalMiles"));
            }
        } else {
            setYMin(computeMinSpeed(units));
            setYMax(computeMaxSpeed(units));
            setAxisTitle(AppUtils.localize("GraphViewLabelSpeed"));
            if (units == DistanceUnit.Miles) {
                setAxisUnits(AppUtils.localize("majorSpeedMeasureMiles"));
            } else if (units == DistanceUnit.Kilometers) {
                setAxisUnits(AppUtils.localize("majorSpeedMeasureKilometers"));
            } else {
                setAxisUnits(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
            }
        }
    }
}
