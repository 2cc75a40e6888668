package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of average speed, or of average pace in pace mode, by distance.
 */
final class AverageSpeedGraphView extends GraphView2 {
	private DistanceUnit2 unit = DistanceUnit2.AppSetting;
	private boolean paceMode;

	AverageSpeedGraphView(final Context context) {
		super(context);
	}

	void setDistanceUnit(final DistanceUnit2 value) {
		unit = value;
	}

	void setPaceMode(final boolean value) {
		paceMode = value;
	}

	@Override
	MetricType getMetricType() {
		return paceMode ? MetricType.AveragePace : MetricType.AverageSpeed;
	}

	@Override
	MetricGraphType getGraphType() {
		return paceMode ? MetricGraphType.AveragePaceByDistance : MetricGraphType.AverageSpeedByDistance;
	}

	/**
	 * Distance runs along the bottom and speed or pace up the side. Without an overlay there is
	 * nothing to lay out, so both axes are cleared.
	 */
	@Override
	void buildSeries() {
		if (getMapStyles() != null) {
			// Both axes are marked selected whenever the graph is highlighted, and the same unit
			// is passed to both.
			final ChartAxis distanceAxis = new ConvertedGraphView(getViewport(), 5, unit, false);
			distanceAxis.setSelected(isHighlighted());
			setLeftAxis(distanceAxis);
			final ChartAxis speedAxis = new ScaledMetricGraph(getViewport(), 3, unit, paceMode);
			speedAxis.setSelected(isHighlighted());
			setRightAxis(speedAxis);
		} else {
			setLeftAxis(null);
			setRightAxis(null);
		}
	}

	/**
	 * Reset clears the bounds and the title, so the defaults for this graph are set again after it.
	 */
	@Override
	void reset() {
		super.reset();
		setLeftBound(0.0f);
		// The x range starts as one distance step wide and can never be zoomed narrower than that.
		setRightBound(distanceStep(unit));
		setMinRangeX(distanceStep(unit));
		setTopBound(0.0f);
		if (paceMode) {
			// In pace mode the y range runs from zero at the top to one major pace step below, and
			// is never narrower than a minor step.
			setBottomBound(paceStepMajor(unit));
			setMinRangeY(paceStepMinor(unit));
		} else {
			setBottomBound(getDefaultSpeedRange());
			setMinRangeY(getDefaultSpeedMinRange());
		}
		setTitle(metricLabel(getMetricType()));
	}
}
