/*
 * Graph of calorie or energy burn rate over time, filled in by the GraphView2 base through the
 * buildSeries and reset hooks. buildSeries puts a SummaryStatistic series on the left axis and a
 * CalorieSeries on the right, and only when map styles exist. reset restores time and rate bounds
 * and picks calorie or kilojoule labels from AppUtils.useCalories.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesRateGraphView extends GraphView2 {
	CaloriesRateGraphView(Context context) {
		super(context);
	}

	@Override
	void buildSeries() {
		// Without map styles both axes are cleared, so no series is drawn until styles are
		// available and buildSeries runs again.
		if (getMapStyles() != null) {
			// Both series share the viewport and the same settings (3, no distance unit, false),
			// and both take the current highlight state.
			SummaryStatistic primarySeries = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
			primarySeries.setSelected(isHighlighted());
			setLeftAxis(primarySeries);
			CalorieSeries secondarySeries = new CalorieSeries(getViewport(), 3, DistanceUnit2.None, false);
			secondarySeries.setSelected(isHighlighted());
			setRightAxis(secondarySeries);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.CaloriesRateByTime;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.CaloriesRate;
	}

	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		// The minimum X range is the default maximum time, so the visible time span cannot shrink
		// below the full default window.
		setMinRangeX(getDefaultTimeMax());
		// Top bound takes the default minimum and bottom bound the default maximum, as the
		// GraphView2 setters name them.
		setTopBound(getDefaultCaloriesRateMin());
		setBottomBound(getDefaultCaloriesRateMax());
		setMinRangeY(getDefaultCaloriesRateMinRange());
		// The same flag chooses both title and units, so they always agree, either calories or
		// kilojoules.
		String title = AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate");
		String units = AppUtils.localize(AppUtils.useCalories ? "caloriesRateMeasure" : "kilojoulesRateMeasure");
		setTitle(title);
		setSubtitle(units);
	}
}
