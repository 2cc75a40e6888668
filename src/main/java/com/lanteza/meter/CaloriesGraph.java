package com.lanteza.meter;

import android.content.Context;

final class CaloriesGraph extends GraphView2 {
	CaloriesGraph(Context context) {
		super(context);
	}
	
	@Override
	void updateSeries() {
		// Without a period both layers are cleared, so the graph draws nothing.
		if (getPeriod() != null) {
			GraphLayer stat;
			KilocalorieUnits units;
			
			stat = new SummaryStatistic(getFrame(), 3, DistanceUnit2.None, false);
			stat.setSelected(isHighlighted());
			setSeries(stat);
			
			units = new KilocalorieUnits(getFrame(), 3, DistanceUnit2.None, false);
			units.setSelected(isHighlighted());
			// The units layer needs the period's duration, taken from the same period that was
			// checked above.
			units.setDuration(getPeriod().getDuration());
			setUnitsLayer(units);
		} else {
			setSeries(null);
			setUnitsLayer(null);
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
	void applyTheme() {
		super.applyTheme();
		
		setPrimaryColor(primaryColor());
		setSecondaryColor(secondaryColor());
		setGridColor(gridColor());
		setLabelColor(labelColor());
		setAxisColor(axisColor());
		setPlotBackground(plotBackground());
		
		// The title and unit follow the calorie setting; kilocalories show no unit suffix,
		// kilojoules show the abbreviation.
		setAxisTitle(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
		setAxisUnit(AppUtils.useCalories ? null : AppUtils.localize("SettingsKilojoulesAbbrev"));
	}
}
