/*
 * Graph of cycle cadence over run time, built through the GraphView2 buildSeries and reset hooks.
 * buildSeries puts a SummaryStatistic series on the left axis and a SpeedGraphSeries2 on the
 * right, and only when map styles exist; otherwise it clears both axes. reset restores the default
 * time and cadence bounds and sets localized cadence labels.
 */
package com.lanteza.meter;

import android.content.Context;

final class CycleCadenceGraphView extends GraphView2 {
	CycleCadenceGraphView(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Series are rebuilt only while map styles are present; otherwise null axes leave the
		// graph empty.
		if (getMapStyles() != null) {
			SummaryStatistic primarySeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
			primarySeries.setSelected(isHighlighted());
			setLeftAxis(primarySeries);
			// The right series shares the left one's viewport and settings, so both follow the
			// same highlight state.
			SpeedGraphSeries2 secondarySeries = new SpeedGraphSeries2(getViewport(), 3, DistanceUnit2.None, false);
			secondarySeries.setSelected(isHighlighted());
			setRightAxis(secondarySeries);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.CycleCadenceByRunTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.CycleCadence;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		// The minimum X range equals the default maximum time, so zooming cannot narrow the window
		// below the default span.
		setMinRangeX(getDefaultTimeMax());
		setTopBound(getDefaultCycleCadenceMin());
		setBottomBound(getDefaultCycleCadenceMax());
		// The Y bounds and minimum Y range come from the cycle cadence defaults, so every reset
		// gives the same vertical scale.
		setMinRangeY(getDefaultCycleCadenceMinRange());
		String title = AppUtils.localize("GraphViewLabelCycleCadence");
		String units = AppUtils.localize("cycleCadenceMeasurePlu");
		setTitle(title);
		setSubtitle(units);
	}
}
