package com.lanteza.meter;

import android.content.Context;

/**
 * Altitude over time, drawn as a summary range series under the converted altitude series.
 */
final class AltitudeGraph3 extends GraphView2 {
	private DistanceUnit2 units;

	AltitudeGraph3(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// With no run data both series are cleared, so nothing stale stays drawn.
		if (getRunData() != null) {
			GraphSeries range = new SummaryStatistic(getDataSource(), 3, this.units, false);

			range.setSelected(isHighlighted());
			setFirstSeries(range);

			// Altitude series
			ConvertedValueSeries altitude = new ConvertedValueSeries(getDataSource(), 3, this.units, false);

			altitude.setSelected(isHighlighted());
			// Ticks are highlighted only while the run data reports itself valid.
			altitude.setTicksHighlighted(getRunData().isValid());
			setSecondSeries(altitude);
		} else {
			// No data
			setFirstSeries(null);
			setSecondSeries(null);
		}
	}

	void setUnits(DistanceUnit2 units) {
		this.units = units;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.AltitudeByTime;
	}

	@Override
	MetricType getMetric() {
		return MetricType.Altitude;
	}

	@Override
	void refreshLabels() {
		// The base labels are refreshed first, then overridden with altitude bounds in the chosen
		// unit.
		super.refreshLabels();

		// Basic data
		setMinValue(getMinValue());
		setMaxValue(getMaxValue());
		setStepValue(getStepValue());

		// Labels
		setMinLabel(getAltitudeMin(units));
		setMaxLabel(getAltitudeMax(units));
		setStepLabel(getAltitudeStep(units));

		// Labels and titles
		setTitle(AppUtils.localize("GraphViewLabelAltitude"));

		// Any unit other than miles or kilometers, including null, gets the nautical mile name.
		if (units == DistanceUnit2.Miles) {
			setUnitName(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (units == DistanceUnit2.Kilometers) {
			setUnitName(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setUnitName(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
