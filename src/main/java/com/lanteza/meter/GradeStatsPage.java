package com.lanteza.meter;

import android.content.Context;

/**
 * A grade-by-distance graph page, with a primary series and a highlighted auxiliary series drawn
 * for the selected item.
 */
final class GradeStatsPage extends GraphView2 {

    private DistanceUnit2 statsSource;

    GradeStatsPage(Context context) {
        super(context);
    }

    @Override
    void buildSeries() {
        // With no selected item both series are cleared, so no stale graph stays on screen.
        if (getSelectedItem() != null) {
            ConvertedGraphView series = new ConvertedGraphView(getContext(),
                    5, statsSource, false);
            series.setSelected(getData());
            setPrimarySeries(series);
            DistanceGraphView auxSeries = new DistanceGraphView(getContext(),
                    3, statsSource, false);
            auxSeries.setSelected(getData());
            auxSeries.setTicksHighlighted(getSelectedItem().getSample());
            setSecondarySeries(auxSeries);
        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    void setStatsSource(DistanceUnit2 val) {
        statsSource = val;
    }

    @Override
    MetricGraphType getKind() {
        return MetricGraphType.GradeByDistance;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Grade;
    }

    @Override
    void configure() {
        super.configure();
        // Max and min labels use the same resolved value from statsSource.
        setMaxLabel(resolveValue(statsSource));
        setMinLabel(resolveValue(statsSource));
        setUnitLabel(formatValue(statsSource));
        setAverageLabel(getAverage());
        setMedianLabel(getMedian());
        setWorstLabel(getWorst());
        setTitle(AppUtils.localize("StatsItemGrade"));
        setSuffix("%");
    }

}
