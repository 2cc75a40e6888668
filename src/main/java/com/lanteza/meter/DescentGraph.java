/*
 * Descent-over-run-time graph built like the other metric graphs. When map styles exist,
 * buildSeries sets a SummaryStatistic left axis and a ConvertedValueSeries right axis, both with
 * argument 3 and the current units. reset restores default time and descent bounds and sets the
 * title and the unit subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class DescentGraph extends GraphView2 {
	private DistanceUnit2 units;

	DescentGraph(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without map styles, both axes are cleared.
		if (getMapStyles() != null) {
			HorizontalChartAxis descentRange = new SummaryStatistic(getViewport(), 3, this.units, false);
			descentRange.setSelected(isHighlighted());
			setLeftAxis(descentRange);
			ConvertedValueSeries descent = new ConvertedValueSeries(getViewport(), 3, this.units, false);
			descent.setSelected(isHighlighted());
			setRightAxis(descent);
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
		return MetricGraphType.DescentByRunTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Descent;
	}

	@Override
	void reset() {
		// super.reset runs first, then time and descent bounds are applied. Unlike the altitude
		// graph, no minimum Y range is set.
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		// The descent defaults take no unit argument, unlike the altitude defaults.
		setTopBound(getDefaultDescentMin());
		setBottomBound(getDefaultDescentMax());
		setTitle(AppUtils.localize("GraphViewLabelDescent"));
		// Any unit other than Miles or Kilometers, including null, falls through to the
		// nautical-miles subtitle.
		if (units == DistanceUnit2.Miles) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
		} else if (units == DistanceUnit2.Kilometers) {
			setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
		} else {
			setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}
}
