package com.lanteza.meter;

import android.content.Context;

/**
 * Plots power against distance with overlay and distance sub-graphs.
 */
final class PowerGraph extends GraphView2 {

    private DistanceUnit2 dataSource;

    PowerGraph(Context context) {
        super(context);
    }

    @Override
    void updateSubGraphs() {
        if( getRunData() != null ) {
            GraphLayer alt = new ConvertedGraphView(getOwner(), 5, dataSource, false);
            alt.setSelected(getSelection());
            setOverlayGraph(alt);
            DistanceGraph dist = new DistanceGraph(getOwner(), 3, dataSource, false);
            dist.setSelected(getSelection());
            dist.setTotalDistance(getRunData().getTotalDistance());
            setDistanceGraph(dist);
        } else {
            setOverlayGraph(null);
            setDistanceGraph(null);
        }
    }

    void setDataSource(DistanceUnit2 dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    MetricGraphType getGraphKind() {
        return MetricGraphType.PowerByDistance;
    }

    @Override
    MetricType getMetricType() {
        return MetricType.Power;
    }

    /**
     * Formatters and axis limits read dataSource, so it must be set before configure runs.
     */
    @Override
    void configure() {
        super.configure();

        setXAxisFormatter(distanceFormatter(dataSource));
        setXCursorFormatter(distanceFormatter(dataSource));
        setYFormatter(valueFormatter(dataSource));
        setYMax(maxY());
        setYMin(minY());
        setYStep(yStep());

        setTitle(AppUtils.localize("GraphViewLabelPower"));
        setUnitLabel(AppUtils.localize("powerMeasurePlu"));
    }
}
