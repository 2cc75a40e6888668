package com.lanteza.meter;

import android.content.Context;

/**
 * Descent over run time, built the same way as the altitude graph: a range series below a value
 * series.
 */
final class DescentGraph extends GraphView2 {
	private DistanceUnit2 units;

	DescentGraph(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without run data both series are set to null.
		if (getRunData() != null) {
			GraphSeries descentRange = new SummaryStatistic(getDataSource(), 3, this.units, false);

			descentRange.setSelected(isHighlighted());
			setFirstSeries(descentRange);

			ConvertedValueSeries descent = new ConvertedValueSeries(getDataSource(), 3, this.units, false);

			descent.setSelected(isHighlighted());
			// Ticks are highlighted only while the run data is valid.
			descent.setTicksHighlighted(getRunData().isValid());
			setSecondSeries(descent);
		} else {
			setFirstSeries(null);
			setSecondSeries(null);
		}
	}

	void setUnits(DistanceUnit2 units) {
		this.units = units;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.DescentByRunTime;
	}

	@Override
	MetricType getMetric() {
		return MetricType.Descent;
	}

	@Override
	void refreshLabels() {
		// The base refresh runs first, and its labels are then replaced with descent bounds.
		super.refreshLabels();
		setMinValue(getMinValue());
		setMaxValue(getMaxValue());
		setStepValue(getStepValue());
		setMinLabel(getDescentMin(units));
		setMaxLabel(getDescentMax(units));
		setStepLabel(getDescentStep(units));
		setTitle(AppUtils.localize("GraphViewLabelDescent"));

		// Any unit other than miles or kilometers, including null, falls back to the nautical mile
		// name.
		if (units == DistanceUnit2.Miles) {
			setUnitName(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (units == DistanceUnit2.Kilometers) {
			setUnitName(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setUnitName(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
