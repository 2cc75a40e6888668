package com.lanteza.meter;

import android.content.Context;

final class HeartRateGraphView extends GraphView2 {

    private DistanceUnit2 dataSource;

    HeartRateGraphView(final Context context) {
        super(context);
    }

    /**
     * Builds two series over the same frame, the second carrying the run's reference value; with
     * no run data both are cleared.
     */
    @Override
    void createSeries() {
        if (getRunData() != null) {
            final ConvertedGraphView convertedSeries = new ConvertedGraphView(getGraphFrame(), 5, dataSource, false);
            convertedSeries.setSelected(isSelected());
            setPrimarySeries(convertedSeries);

            final DirectMeasure measureSeries = new DirectMeasure(getGraphFrame(), 3, dataSource, false);
            measureSeries.setSelected(isSelected());
            measureSeries.setReferenceValue(getRunData().getReferenceValue());
            setSecondarySeries(measureSeries);
        } else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    /**
     * Call before createSeries and updateGraphLabels, which both read it.
     */
    void setDataSource(final DistanceUnit2 type) {
        dataSource = type;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.HeartRate;
    }

    @Override
    MetricGraphType getGraphType() {
        return MetricGraphType.HeartRateByDistance;
    }

    @Override
    void updateGraphLabels() {
        // Base labels first, so the distance formats and bounds set here override them.
        super.updateGraphLabels();
        setAxisFormat(getDistanceFormat(dataSource));
        setCursorFormat(getDistanceFormat(dataSource));
        setAxisTitle(getDistanceTitle(dataSource));
        setUpperBound(getUpperBound());
        setLowerBound(getLowerBound());
        setGridStep(getGridStep());
        setValueTitle(AppUtils.localize("GraphViewLabelHeartRate"));
        setUnitTitle(AppUtils.localize("heartRateMeasurePlu"));
    }
}
