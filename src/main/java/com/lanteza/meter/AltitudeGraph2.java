/*
 * Draws altitude against run time, with axes, bounds and subtitle that follow the distance unit.
 * reset reads that unit, so setDistanceUnit must be called before reset.
 */
package com.lanteza.meter;

import android.content.Context;

final class AltitudeGraph2 extends GraphView2 {
	private DistanceUnit2 units;

	AltitudeGraph2(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Both axes are built only when map styles are present; otherwise both are cleared.
		if (getMapStyles() != null) {
			SummaryStatistic stat = new SummaryStatistic(getViewport(), 3,
					this.units, false);
			stat.setSelected(isHighlighted());
			setLeftAxis(stat);
			ConvertedValueSeries field = new ConvertedValueSeries(
					getViewport(), 3, this.units, false);
			field.setSelected(isHighlighted());
			setRightAxis(field);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	void setDistanceUnit(DistanceUnit2 units) {
		this.units = units;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.AltitudeByRunTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Altitude;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		setTopBound(getDefaultAltitudeMin(this.units));
		setBottomBound(getDefaultAltitudeMax(this.units));
		setMinRangeY(getDefaultAltitudeMinRange(this.units));
		setTitle(AppUtils.localize("GraphViewLabelAltitude"));
		// Any unit other than Miles and Kilometers, including null, gets the nautical-mile
		// subtitle.
		if (this.units == DistanceUnit2.Miles) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (this.units == DistanceUnit2.Kilometers) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
