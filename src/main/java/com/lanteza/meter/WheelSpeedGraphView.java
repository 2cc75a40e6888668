/*
 * Graph of wheel speed over run time, built through the GraphView2 buildSeries and reset hooks.
 * buildSeries puts a SummaryStatistic series on the left axis and a PlainValueSeries on the right,
 * and only when map styles exist; otherwise it clears both axes. reset restores the time and wheel
 * speed bounds and sets the labels.
 */
package com.lanteza.meter;

import android.content.Context;

final class WheelSpeedGraphView extends GraphView2 {
	WheelSpeedGraphView(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// The axes are filled only while map styles exist; null axes leave the graph empty.
		if (getMapStyles() != null) {
			SummaryStatistic primarySeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
			primarySeries.setSelected(isHighlighted());
			setLeftAxis(primarySeries);
			PlainValueSeries secondarySeries = new PlainValueSeries(getViewport(), 3, DistanceUnit2.None, false);
			secondarySeries.setSelected(isHighlighted());
			setRightAxis(secondarySeries);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.WheelSpeedByRunTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.WheelSpeed;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		// The minimum X range is the default maximum time, so the time window cannot shrink below
		// the default span.
		setMinRangeX(getDefaultTimeMax());
		// Top takes the default minimum and bottom the default maximum; no minimum Y range is set
		// in this reset.
		setTopBound(getDefaultWheelSpeedMin());
		setBottomBound(getDefaultWheelSpeedMax());
		String title = AppUtils.localize("GraphViewLabelWheelSpeed");
		// Units are labelled as wheel revolutions per minute.
		String units = AppUtils.localize("wheelRPMMeasurePlu");
		setTitle(title);
		setSubtitle(units);
	}
}
