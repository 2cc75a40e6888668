package com.lanteza.meter;

import android.content.Context;

/**
 * Cadence graph over time, built from a distance series and a speed series that share sequence 3.
 */
final class CycleCadenceGraph2 extends GraphView2 {
    CycleCadenceGraph2(Context context) {
        super(context);
    }

    @Override
    void initSeries() {
        // Without run data both series are cleared, so the graph draws nothing.
        if (getRunData() != null) {
            HorizontalChartAxis primarySeries = new SummaryStatistic(getDrawBounds(), 3, DistanceUnit.None, false);
            primarySeries.setSelected(isSelected());
            setPrimarySeries(primarySeries);
            SpeedGraphSeries2 secondarySeries = new SpeedGraphSeries2(getDrawBounds(), 3, DistanceUnit.None, false);
            secondarySeries.setSelected(isSelected());
            secondarySeries.setTicksHighlighted(getRunData().shouldHighlightTicks());
            setSecondarySeries(secondarySeries);
        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    @Override
    MetricGraphType getGraphKind() {
        return MetricGraphType.CycleCadenceByTime;
    }

    @Override
    MetricType getMetric() {
        return MetricType.CycleCadence;
    }

    @Override
    void configure() {
        // The base configuration runs first, then each value read from the getters is set back
        // explicitly before the labels are added.
        super.configure();
        setGridPaint(getGridPaint());
        setLinePaint(getLinePaint());
        setTextPaint(getTextPaint());
        setMinRange(getMinRange());
        setMaxRange(getMaxRange());
        setDistanceUnit(getDistanceUnit());
        setLabel(AppUtils.localize("GraphViewLabelCycleCadence"));
        setUnitLabel(AppUtils.localize("cycleCadenceMeasurePlu"));
    }
}
