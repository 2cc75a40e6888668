package com.lanteza.meter;

import android.content.Context;

@SuppressWarnings("unused")
final class CycleCadenceGraph extends GraphView2 {

    CycleCadenceGraph(final Context context) {
        super(context);

    }

    @Override
    final void buildSeries() {
        // With no session both series are cleared so stale data is not drawn.
        if (getSession() != null) {
            final ConvertedGraphView cad = new ConvertedGraphView(getFrame(), 5, unit, false);
            cad.setScale(getScale());
            setPrimarySeries(cad);
            final SpeedGraphSeries2 cadence = new SpeedGraphSeries2(getFrame(), 3, unit, false);
            cadence.setScale(getScale());
            cadence.setSamples(getSession().getSamples());
            setSecondarySeries(cadence);
        }
        else {
            setPrimarySeries(null);
            setSecondarySeries(null);
        }
    }

    /**
     * Must be set before buildSeries and applyLabels, which read it for the series and distance
     * axis.
     */
    private DistanceUnit2 unit;
    final void setUnit(final DistanceUnit2 unit) {
        this.unit = unit;
    }

    @Override
    final MetricGraphType getGraphKind() {
        return MetricGraphType.CycleCadenceByDistance;
    }

    @Override
    final MetricType getMeasureType() {
        return MetricType.CycleCadence;
    }

    @Override
    final void applyLabels() {
        super.applyLabels();

        // The x axis is distance, matching the CycleCadenceByDistance graph kind.
        setXAxisFormatter(distanceFormatter(unit));
        setXTouchFormatter(distanceFormatter(unit));
        setXAxisTitle(distanceTitle(unit));

        setYAxisFormatter(cadenceAxisFormatter());
        setYTouchFormatter(cadenceTouchFormatter());
        setYAxisTitle(cadenceTitle());

        setYAxisTitle(cadenceTitle());

        setGraphLabel(AppUtils.localize("GraphViewLabelCycleCadence"));
        setMeasureLabel(AppUtils.localize("cycleCadenceMeasurePlu"));
    }
}
