/*
 * Altitude-over-time graph that reads its distance unit from setDistanceUnit. When map styles
 * exist, buildSeries puts a SummaryStatistic on the left axis and a ConvertedValueSeries on the
 * right, both with argument 3 and following the view's highlight. reset restores default time and
 * altitude bounds and sets the title and the unit subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class AltitudeGraph3 extends GraphView2 {
	/**
	 * Null until setDistanceUnit is called. Both buildSeries and reset read it, so it must be set
	 * before either runs.
	 */
	private DistanceUnit2 units;

	AltitudeGraph3(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without map styles, both axes are cleared and nothing is plotted.
		if (getMapStyles() != null) {
			HorizontalChartAxis range = new SummaryStatistic(getViewport(), 3, this.units, false);
			range.setSelected(isHighlighted());
			setLeftAxis(range);
			// Altitude series
			ConvertedValueSeries altitude = new ConvertedValueSeries(getViewport(), 3, this.units, false);
			altitude.setSelected(isHighlighted());
			setRightAxis(altitude);
		} else {
			// No data
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	void setDistanceUnit(DistanceUnit2 units) {
		this.units = units;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.AltitudeByTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Altitude;
	}

	@Override
	void reset() {
		// super.reset runs first so the bounds and labels below replace whatever it sets.
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		// The altitude defaults depend on units, so a unit change takes effect only after the next
		// reset.
		setTopBound(getDefaultAltitudeMin(this.units));
		setBottomBound(getDefaultAltitudeMax(this.units));
		setMinRangeY(getDefaultAltitudeMinRange(this.units));
		// Labels and titles
		setTitle(AppUtils.localize("GraphViewLabelAltitude"));
		// Any unit other than Miles or Kilometers, including null, gets the nautical-miles
		// subtitle.
		if (units == DistanceUnit2.Miles) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (units == DistanceUnit2.Kilometers) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
