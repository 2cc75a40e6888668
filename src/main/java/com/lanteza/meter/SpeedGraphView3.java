/*
 * Graph of speed or pace against distance. The distance unit and pace flag chosen through the
 * setters drive the axis series, the bounds, the title and the unit subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class SpeedGraphView3 extends GraphView2 {

	/**
	 * Stays null until setDistanceUnit is called. reset falls through to the nautical-mile
	 * subtitle for any value other than Miles or Kilometers, including null.
	 */
	private DistanceUnit2 unit;
	private boolean pace;

	SpeedGraphView3(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		if (getMapStyles() != null) {
			HorizontalChartAxis repSeries = new ConvertedGraphView(getViewport(), 5, unit, false);
			repSeries.setSelected(isHighlighted());
			setLeftAxis(repSeries);
			// The pace flag is passed only to the right-hand series. The left series always gets
			// false.
			ScaledMetricGraph graphSeries = new ScaledMetricGraph(getViewport(), 3, unit, pace);
			graphSeries.setSelected(isHighlighted());
			setRightAxis(graphSeries);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	/**
	 * The setters only store the value. It takes effect on the next buildSeries or reset.
	 */
	void setDistanceUnit(DistanceUnit2 distanceUnit) { unit = distanceUnit; }
	void setPaceMode(boolean value) { pace = value; }

	@Override
	MetricGraphType getGraphType() { return MetricGraphType.LongSpeedByDistance; }
	@Override
	MetricType getMetricType() { return MetricType.LongSpeed; }

	@Override
	void reset() {
		super.reset();
		setLeftBound(0.0f);
		// The x range starts at zero and spans one distanceStep of the current unit, which is also
		// the smallest x range allowed.
		setRightBound(distanceStep(this.unit));
		setMinRangeX(distanceStep(this.unit));
		// In pace mode the y range spans paceStepMajor, with paceStepMinor as the minimum. In
		// speed mode it uses the default speed range and minimum range.
		if (this.pace) {
			setTopBound(0.0f);
			setBottomBound(paceStepMajor(this.unit));
			setMinRangeY(paceStepMinor(this.unit));
		} else {
			setTopBound(0.0f);
			setBottomBound(getDefaultSpeedRange());
			setMinRangeY(getDefaultSpeedMinRange());
		}
		// configure label & suffix
		if (pace) {
			setTitle(AppUtils.localize("GraphViewLabelPace"));
			// The subtitle is picked by unit: Miles, then Kilometers, with every other unit
			// getting the nautical-mile text.
			if (unit == DistanceUnit2.Miles) {
				setSubtitle(AppUtils.localize("majorPaceMeasureMiles"));
			} else if (unit == DistanceUnit2.Kilometers) {
				setSubtitle(AppUtils.localize("majorPaceMeasureKilometers"));
			} else {
				setSubtitle(AppUtils.localize("majorPaceMeasureNauticalMiles"));
			}
		} else {
			setTitle(AppUtils.localize("GraphViewLabelLongSpeed"));
			if (unit == DistanceUnit2.Miles) {
				setSubtitle(AppUtils.localize("majorSpeedMeasureMiles"));
			} else if (unit == DistanceUnit2.Kilometers) {
				setSubtitle(AppUtils.localize("majorSpeedMeasureKilometers"));
			} else {
				setSubtitle(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
			}
		}
	}

}
