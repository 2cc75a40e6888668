package com.lanteza.meter;

import android.content.Context;

final class WheelSpeedGraph extends GraphView2 {

    WheelSpeedGraph(final Context context) {
        super(context);
    }
    @Override
    final void buildSeries() {
        if (getSession() != null) {
            final ConvertedGraphView rev = new ConvertedGraphView(getFrame(), 5, unit, false);
            rev.setScale(getScale());
            setPrimarySeries(rev);
            final PlainValueSeries revs = new PlainValueSeries(getFrame(), 3, unit, false);
            revs.setScale(getScale());
            revs.setSamples(getSession().getSamples());
            setSecondarySeries(revs);
        }
        else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    /**
     * Must be set before buildSeries and applyLabels; a null unit is passed through to the series
     * and formatters as is.
     */
    private DistanceUnit2 unit;
    final void setUnit(final DistanceUnit2 unit) {
        this.unit = unit;
    }

    @Override
    final MetricGraphType getGraphKind() {
        return MetricGraphType.WheelSpeedByDistance;
    }

    @Override
    final MetricType getMeasureType() {
        return MetricType.WheelSpeed;
    }

    @Override
    final void applyLabels() {
        super.applyLabels();

        // The x axis is distance in the chosen unit, matching the WheelSpeedByDistance graph kind.
        setXAxisFormatter(distanceFormatter(unit));
        setXTouchFormatter(distanceFormatter(unit));
        setXAxisTitle(distanceTitle(unit));

        setYAxisFormatter(wheelSpeedAxisFormatter());
        setYTouchFormatter(wheelSpeedTouchFormatter());
        setYAxisTitle(wheelSpeedTitle());

        setGraphLabel(AppUtils.localize("GraphViewLabelWheelSpeed"));
        setMeasureLabel(AppUtils.localize("wheelRPMMeasurePlu"));
    }
}
