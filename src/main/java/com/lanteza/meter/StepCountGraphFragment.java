/*
 * Graph of step count by distance. reset sets the title and default bounds derived from the
 * distance unit. buildSeries installs left and right axis objects only while getMapStyles() is
 * non-null, and clears them otherwise. Both methods read the unit passed to setDistanceUnit, so it
 * should be set before either runs.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCountGraphFragment extends GraphView2
{
    private DistanceUnit2 distanceSettings;
		
	StepCountGraphFragment(Context ctx)
	{
		super(ctx);
	}



	//region Operations

	void setDistanceUnit(DistanceUnit2 value)
	{
        distanceSettings = value;
	}

	@Override
	void buildSeries()
	{
        ConvertedGraphView conv;
        SpeedGraph speed;
		if (getMapStyles() != null)
		{
		    conv = new ConvertedGraphView(getViewport(), 5, distanceSettings, false);
		    setLeftAxis(conv);
		    speed = new SpeedGraph(getViewport(), 3, distanceSettings, false);
            setRightAxis(speed);
		}
		else
        {
            setLeftAxis(null);
            setRightAxis(null);
        }
	}

	@Override
	void reset()
	{
		super.reset();
		// X runs from 0 to one distance step of the unit, which is also the minimum x range. Y
		// runs from 0 to the default step-count maximum.
		setLeftBound(0.0f);
		setRightBound(distanceStep(this.distanceSettings));
		setMinRangeX(distanceStep(this.distanceSettings));
		setTopBound(0.0f);
		setBottomBound(getDefaultStepCountMax());
		setMinRangeY(getDefaultStepCountMinRange());
        setTitle(AppUtils.localize("StatsItemSteps"));
	}

    @Override
    MetricGraphType getGraphType()
    {
        return MetricGraphType.StepCountByDistance;
    }

    @Override
    MetricType getMetricType()
    {
        return MetricType.StepCount;
    }

    //endregion
}
