package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of the calories burnt by distance.
 */
final class CaloriesDistanceGraph extends GraphView2 {
	/**
	 * Until setDistanceUnit is called, the axis and the distance step use
	 * DistanceUnit2.AppSetting.
	 */
	private DistanceUnit2 unit = DistanceUnit2.AppSetting;

	CaloriesDistanceGraph(final Context context) {
		super(context);
	}

	void setDistanceUnit(final DistanceUnit2 value) {
		// Only stored here; the change takes effect on the next buildSeries or reset.
		unit = value;
	}

	@Override
	MetricType getMetricType() {
		return MetricType.Calories;
	}

	@Override
	MetricGraphType getGraphType() {
		return MetricGraphType.CaloriesByDistance;
	}

	/**
	 * Distance runs along the bottom and energy up the side. Without an overlay there is nothing to
	 * lay out, so both axes are cleared.
	 */
	@Override
	void buildSeries() {
		if (getMapStyles() != null) {
			final ChartAxis distanceAxis = new ConvertedGraphView(getViewport(), 5, unit, false);
			// The highlight state is copied when the axis is built, so a later change needs
			// another build.
			distanceAxis.setSelected(isHighlighted());
			setLeftAxis(distanceAxis);
			final ChartAxis energyAxis = new KilocalorieUnits(getViewport(), 3, DistanceUnit2.None, false);
			energyAxis.setSelected(isHighlighted());
			setRightAxis(energyAxis);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	/**
	 * Reset clears the bounds and the titles, so the defaults for this graph are set again after
	 * it. The title and unit follow the energy setting: kilocalories show no unit, kilojoules show
	 * the abbreviation.
	 */
	@Override
	void reset() {
		super.reset();
		setLeftBound(0.0f);
		// The right bound equals the minimum X range, so the default view spans exactly one
		// distance step from zero.
		setRightBound(distanceStep(unit));
		setMinRangeX(distanceStep(unit));
		setTopBound(0.0f);
		setBottomBound(getDefaultCaloriesMax());
		setMinRangeY(getDefaultCaloriesMinRange());
		setTitle(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
		setSubtitle(AppUtils.useCalories ? null : AppUtils.localize("SettingsKilojoulesAbbrev"));
	}
}
