package com.lanteza.meter;

import android.content.Context;

final class AscentGraphView2 extends GraphView2 {

    private DistanceUnit2 units;

    AscentGraphView2(Context context) {
        super(context);
    }

    /**
     * Both series are cleared when there is no summary. Series are built with the units as they
     * are at that moment, so setUnits must be called before this.
     */
    @Override
    void updateGraph() {
        if (getSummary() != null) {
            HorizontalChartAxis series = new SummaryStatistic(getSamples(), 3,
                    units, false);
            series.setSelected(isRelativeScale());
            setPrimarySeries(series);

            ConvertedValueSeries timeSeries = new ConvertedValueSeries(getSamples(), 3, units, false);
            timeSeries.setSelected(isRelativeScale());
            timeSeries.setTicksHighlighted(getSummary().hasTicks());
            setSecondarySeries(timeSeries);

        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    void setUnits(DistanceUnit2 units) {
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
    void updateLabels() {
        super.updateLabels();

        setLeftText(buildLeftText());
        setRightText(buildRightText());
        setBottomText(buildBottomText());
        setLeftTicks(buildLeftTicks(units));
        setRightTicks(buildRightTicks(units));
        setLegendText(buildLegendText(units));
        setTitle(AppUtils.localize("GraphViewLabelAscent"));

        // Any units other than Miles or Kilometers, including null, fall through to the nautical
        // miles label.
        if (units == DistanceUnit2.Miles) {
            setUnitLabel(AppUtils.localize("minorDistanceMeasureMiles"));
        } else if (units == DistanceUnit2.Kilometers) {
            setUnitLabel(AppUtils.localize("minorDistanceMeasureKilometers"));
        } else {
            setUnitLabel(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
        }
    }
}
