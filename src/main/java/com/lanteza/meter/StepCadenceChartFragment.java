package com.lanteza.meter;

import android.content.Context;

/**
 * Step cadence over time chart; both axes use series index 3 with no distance unit.
 */
final class StepCadenceChartFragment extends GraphView2
{
    /**
     * Instantiates the StepCadenceChartFragment class
     */
    StepCadenceChartFragment(Context ctx)
    {
        super(ctx);
    }

    @Override
    void buildGraphs()
    {
        // Without data both axes are cleared so no stale graph is drawn.
        if (this.getData() != null)
        {
            DistanceUnit2 unit;
            HorizontalChartAxis xAxis = new SummaryStatistic(this.getGraphContext(), 3, unit = DistanceUnit2.None, false);
            xAxis.setSelected(this.getSelection());

            this.setXAxis(xAxis);

            RawValueSeries ySeries = new RawValueSeries(this.getGraphContext(), 3, unit, false);
            ySeries.setSelected(this.getSelection());
            ySeries.setExtent(getData().getExtent());

            this.setYSeries(ySeries);
        }
        else
        {
            this.setXAxis(null);
            this.setYSeries(null);
        }
    }

    @Override
    MetricGraphType getChartType()
    {
        return MetricGraphType.StepCadenceByTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.StepCadence;
    }

    @Override
    void setupLabels()
    {
        super.setupLabels();

        // Limits and grid steps always come from the defaults after the base labels are set up.
        this.setMinY(this.defaultMinY());
        this.setMaxY(this.defaultMaxY());
        this.setMinX(this.defaultMinX());
        this.setMaxX(this.defaultMaxX());
        this.setGridStepY(this.defaultGridStepY());
        this.setGridStepX(this.defaultGridStepX());

        this.setTitle(AppUtils.localize("GraphViewLabelStepCadence"));
        this.setUnitLabel(AppUtils.localize("stepCadenceMeasurePlu"));
    }
}
