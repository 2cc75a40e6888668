package com.lanteza.meter;

import android.content.Context;

final class SpeedGraphView3 extends GraphView2 {

	private DistanceUnit2 unit;
	private boolean pace;

	SpeedGraphView3(Context context) {
		super(context);
	}

	@Override
	void configureGraphs() {
		if (getSource() != null) {
			// unit and pace must be set before configureGraphs runs, or the series are built with
			// a null unit.
			HorizontalChartAxis repSeries = new ConvertedGraphView(getFrame(), 5, unit, false);
			repSeries.setSelected(isSelectedSeries());
			setPrimarySeries(repSeries);

			ScaledMetricGraph graphSeries = new ScaledMetricGraph(getFrame(), 3, unit, pace);
			graphSeries.setSelected(isSelectedSeries());
			graphSeries.setTicksHighlighted(getSource().isHighlighted());
			setSecondarySeries(graphSeries);
		} else {
			setPrimarySeries(null);
			setSecondarySeries(null);
		}
	}

	void setUnit(DistanceUnit2 distanceUnit) { unit = distanceUnit; }
	void setPace(boolean value) { pace = value; }

	@Override
	MetricGraphType getGraphType() { return MetricGraphType.LongSpeedByDistance; }
	@Override
	MetricType getKind() { return MetricType.LongSpeed; }

	@Override
	void applyConfiguration() {
		super.applyConfiguration();

		setLowerBound(getScaleBound(unit));
		setUpperBound(getScaleBound(unit));
		setStep(getScaleStep(unit));
		setPrecision(getScalePrecision(unit));

		// configure label & suffix
		if (pace) {
			// Pace limits go through convertValue while speed limits are used as is. Any unit
			// other than miles or kilometers gets the nautical-mile suffix.
			setRangeMax((float) AppUtils.convertValue(getPaceMax(unit)));
			setRangeMin((float) AppUtils.convertValue(getPaceMin(unit)));
			setLabel(AppUtils.localize("GraphViewLabelPace"));

			if (unit == DistanceUnit2.Miles) {
				setSuffix(AppUtils.localize("majorPaceMeasureMiles"));
			} else if (unit == DistanceUnit2.Kilometers) {
				setSuffix(AppUtils.localize("majorPaceMeasureKilometers"));
			} else {
				setSuffix(AppUtils.localize("majorPaceMeasureNauticalMiles"));
			}
		} else {
			setRangeMax(getSpeedMax(unit));
			setRangeMin(getSpeedMin(unit));
			setLabel(AppUtils.localize("GraphViewLabelLongSpeed"));

			if (unit == DistanceUnit2.Miles) {
				setSuffix(AppUtils.localize("majorSpeedMeasureMiles"));
			} else if (unit == DistanceUnit2.Kilometers) {
				setSuffix(AppUtils.localize("majorSpeedMeasureKilometers"));
			} else {
				setSuffix(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
			}
		}
	}

}
