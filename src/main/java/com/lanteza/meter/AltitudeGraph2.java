package com.lanteza.meter;

import android.content.Context;

final class AltitudeGraph2 extends GraphView2 {
	private DistanceUnit2 units;

	AltitudeGraph2(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		if (getRunData() != null) {
			// Both series use metric id 3 and share the same units, so units should be set before
			// series are built.
			SummaryStatistic stat = new SummaryStatistic(getAppContext(), 3,
					this.units, false);
			stat.setSelected(isSelected());
			setPrimarySeries(stat);
			ConvertedValueSeries field = new ConvertedValueSeries(
					getAppContext(), 3, this.units, false);
			field.setSelected(isSelected());
			// The secondary series is offset by the run's maximum time.
			field.setTimeOffset(getRunData().getMaxTime());
			setSecondarySeries(field);
		} else {
			setPrimarySeries(null);
			setSecondarySeries(null);
		}
	}

	void setUnits(DistanceUnit2 units) {
		this.units = units;
	}

	@Override
	MetricGraphType getGraphKind() {
		return MetricGraphType.AltitudeByRunTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Altitude;
	}

	@Override
	void configureAxes() {
		super.configureAxes();
		setTopAxisValue(getTopValue());
		setBottomAxisValue(getBottomValue());
		setLeftAxisValue(getLeftValue());
		setMinValue(computeMin(this.units));
		setMaxValue(computeMax(this.units));
		setStepValue(computeStep(this.units));
		setTitle(AppUtils.localize("GraphViewLabelAltitude"));
		// Anything other than miles or kilometres is labelled as nautical miles, including null
		// units.
		if (this.units == DistanceUnit2.Miles) {
			setUnitLabel(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (this.units == DistanceUnit2.Kilometers) {
			setUnitLabel(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setUnitLabel(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
