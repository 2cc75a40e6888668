package com.lanteza.meter;

import android.content.Context;

final class AltitudeGraph extends GraphView2 {
    private DistanceUnit2 distanceUnit;

    AltitudeGraph(Context context) {
        super(context);
    }

    @Override
    void rebuildOverlays() {
        // Without run data the axis and series are cleared, so nothing from an earlier run stays
        // drawn.
        if (getRunData() != null) {
            // The overlays capture distanceUnit when they are built. setDistanceUnit does not
            // rebuild them, so rebuildOverlays must run after a unit change.
            HorizontalChartAxis graphView = new ConvertedGraphView(getGraphContext(), 5, distanceUnit, false);
            graphView.setSelected(isGraphSelected());
            setHorizontalAxis(graphView);

            ConvertedValueSeries series = new ConvertedValueSeries(getGraphContext(), 3, distanceUnit, false);
            series.setSelected(isGraphSelected());
            series.setTrack(getRunData().getTrack());
            setValueSeries(series);
        } else {
            setHorizontalAxis(null);
            setValueSeries(null);
        }
    }

    void setDistanceUnit(DistanceUnit2 unit) {
        distanceUnit = unit;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.AltitudeByDistance;
    }

    @Override
    MetricType getGraphDataType() {
        return MetricType.Altitude;
    }

    @Override
    void updateAxisLabels() {
        super.updateAxisLabels();
        // The maximum and the visible range are the same value, so the whole distance range is
        // shown at once.
        setXAxisMaximum(getDistanceRange(distanceUnit));
        setXAxisVisibleRange(getDistanceRange(distanceUnit));
        setXAxisStep(getDistanceStep(distanceUnit));
        setMajorGridInterval(getMajorGridInterval(distanceUnit));
        setMinorGridInterval(getMinorGridInterval(distanceUnit));
        setXAxisFormatter(getDistanceFormatter(distanceUnit));
        setYAxisTitle(AppUtils.localize("GraphViewLabelAltitude"));

        // Any unit other than Miles or Kilometers, including null, gets the nautical-miles title.
        if (distanceUnit == DistanceUnit2.Miles) {
            setXAxisTitle(AppUtils.localize("minorDistanceMeasureMiles"));
        } else if (distanceUnit == DistanceUnit2.Kilometers) {
            setXAxisTitle(AppUtils.localize("minorDistanceMeasureKilometers"));
        } else {
            setXAxisTitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
        }
    }
}
