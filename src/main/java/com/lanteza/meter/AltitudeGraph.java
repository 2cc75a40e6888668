/*
 * Shows altitude against distance. reset() sets default bounds, minimum ranges and localized
 * labels for the current distance unit, and buildSeries() attaches unit-converted left and right
 * axes only when map styles are present. setDistanceUnit should come first because both methods
 * read the unit; until then it is null, and reset() falls through to the nautical-mile subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class AltitudeGraph extends GraphView2 {
    private DistanceUnit2 distanceUnit;

    AltitudeGraph(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        if (getMapStyles() != null) {
            HorizontalChartAxis graphView = new ConvertedGraphView(getViewport(), 5, distanceUnit, false);
            // Both axes copy the graph's highlight state.
            graphView.setSelected(isHighlighted());
            setLeftAxis(graphView);
            ConvertedValueSeries series = new ConvertedValueSeries(getViewport(), 3, distanceUnit, false);
            series.setSelected(isHighlighted());
            setRightAxis(series);
        } else {
            // With no map styles both axes are cleared, so axes from an earlier build are dropped.
            setLeftAxis(null);
            setRightAxis(null);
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
    MetricType getMetricType() {
        return MetricType.Altitude;
    }

    @Override
    void reset() {
        // The base reset runs first so that the unit-specific values set below take effect over
        // any it sets.
        super.reset();
        setLeftBound(0.0f);
        setRightBound(distanceStep(this.distanceUnit));
        setMinRangeX(distanceStep(this.distanceUnit));
        setTopBound(getDefaultAltitudeMin(this.distanceUnit));
        setBottomBound(getDefaultAltitudeMax(this.distanceUnit));
        setMinRangeY(getDefaultAltitudeMinRange(this.distanceUnit));
        setTitle(AppUtils.localize("GraphViewLabelAltitude"));
        if (distanceUnit == DistanceUnit2.Miles) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
        } else if (distanceUnit == DistanceUnit2.Kilometers) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
        } else {
            setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
        }
    }
}
