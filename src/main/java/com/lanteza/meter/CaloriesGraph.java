/*
 * Graph of calories over run time. reset sets the plot bounds and the localized title, and
 * buildSeries attaches a pair of axes only while map styles are present.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesGraph extends GraphView2 {
	CaloriesGraph(Context context) {
		super(context);
	}
	
	@Override
	void buildSeries() {
		// Without map styles both axes are cleared. With them, each axis takes the current
		// highlight state as its selection.
		if (getMapStyles() != null) {
			HorizontalChartAxis stat;
			KilocalorieUnits units;
			stat = new SummaryStatistic(getViewport(), 3, DistanceUnit2.None, false);
			stat.setSelected(isHighlighted());
			setLeftAxis(stat);
			units = new KilocalorieUnits(getViewport(), 3, DistanceUnit2.None, false);
			units.setSelected(isHighlighted());
			setRightAxis(units);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}
	
	@Override
	MetricGraphType getGraphType() {
		MetricGraphType result;
		
		result = MetricGraphType.CaloriesByRunTime;
		
		return result;
	}
	
	@Override
	MetricType getMetricType() {
		MetricType result;
		
		result = MetricType.Calories;
		
		return result;
	}
	
	@Override
	void reset() {
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		setTopBound(0.0f);
		setBottomBound(getDefaultCaloriesMax());
		setMinRangeY(getDefaultCaloriesMinRange());
		// The title reads as calories or as energy burn. The kilojoule abbreviation subtitle
		// appears only when calories are off; otherwise the subtitle is cleared.
		setTitle(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
		setSubtitle(AppUtils.useCalories ? null : AppUtils.localize("SettingsKilojoulesAbbrev"));
	}
}
