package com.lanteza.meter;

import android.content.Context;

final class DescentDistanceGraph extends GraphView2
{
    private DistanceUnit2 distanceUnit;

    DescentDistanceGraph(Context context) {
        super(context);
    }

    /**
     * Without a run, both series are cleared. With a run, distance is on x and descent on y, using
     * the run's elevation source and this.distanceUnit.
     */
    @Override
    void configureSeries() {
        // setDistanceUnit() should be called before the series are configured, since both the axis
        // and the series take the unit at construction.
        if (getRun() != null) {
            ConvertedGraphView distanceAxis = new ConvertedGraphView(getDataStore(), 5, distanceUnit, false);
            distanceAxis.setSettings(getSettings());
            setXSeries(distanceAxis);
            ConvertedValueSeries descentSeries = new ConvertedValueSeries(getDataStore(), 3, distanceUnit, false);
            descentSeries.setSettings(getSettings());
            descentSeries.setElevationSource(getRun().getElevationSource());
            setYSeries(descentSeries);
        }
        else {
            setXSeries(null);
            setYSeries(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.DescentByDistance;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Descent;
    }

    @Override
    void configureAxes() {
        super.configureAxes();

        this.setMinimumSpan(this.elevationSpan(this.distanceUnit));
        this.setInitialSpan(this.elevationSpan(this.distanceUnit));
        this.setGridStep(this.elevationGridStep(this.distanceUnit));
        this.setMaximumValue(this.elevationMaximum(this.distanceUnit));
        this.setMinimumValue(this.elevationMinimum(this.distanceUnit));
        this.setDecimalPlaces(this.elevationDecimalPlaces(this.distanceUnit));
        this.setAxisTitle(AppUtils.localize("GraphViewLabelDescent"));

        // Any unit other than miles or kilometers gets the nautical-mile minor unit label.
        DistanceUnit2 distanceUnit = this.distanceUnit;

        if (distanceUnit == DistanceUnit2.Miles) {
            this.setUnitLabel(AppUtils.localize("minorDistanceMeasureMiles"));
        }
        else if (distanceUnit == DistanceUnit2.Kilometers) {
            this.setUnitLabel(AppUtils.localize("minorDistanceMeasureKilometers"));
        }
        else {
            this.setUnitLabel(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
        }
    }
}
