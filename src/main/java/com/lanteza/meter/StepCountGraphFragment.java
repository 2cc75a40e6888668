package com.lanteza.meter;

import android.content.Context;

/**
 * Steps graph with a primary converted graph and a secondary speed graph, both in distanceSettings
 * units.
 */
final class StepCountGraphFragment extends GraphView2
{
    private DistanceUnit distanceSettings;
		
	StepCountGraphFragment(Context ctx)
	{
		super(ctx);
	}



	//region Operations

	void setDistanceUnit(DistanceUnit value)
	{
        // Call this before loadItems and fillStats; both read distanceSettings.
        distanceSettings = value;
	}

	@Override
	void loadItems()
	{
        ConvertedGraphView conv;
        SpeedGraph speed;

		// Without a record both graphs are cleared, so no stale graph stays in view.
		if(getRecord() != null)
		{
		    conv = new ConvertedGraphView(getGraphData(), 5, distanceSettings, false);
            conv.setSelection(getSelection());
		    setPrimaryGraph(conv);

		    speed = new SpeedGraph(getGraphData(), 3, distanceSettings, false);
		    speed.setSelection(getSelection());
		    // Limits the speed graph to the record's range.
		    speed.setRange(getRecord().getRange());

            setSecondaryGraph(speed);
		}

		else
        {
            setPrimaryGraph(null);

            setSecondaryGraph(null);
        }
	}

	@Override
	void fillStats()
	{
		super.fillStats();
		
		setPrimaryUnit(distanceUnitText(distanceSettings));
		setSecondaryUnit(distanceUnitText(distanceSettings));

		setRateUnit(rateUnitText(distanceSettings));

            setCountText(countText());
            setCadenceText(cadenceText());

            setDurationText(durationText());

        setTitle(AppUtils.localize("StatsItemSteps"));
        setSubtitle(null);
	}

    @Override
    MetricGraphType getChartType()
    {
        return MetricGraphType.StepCountByDistance;
    }

    @Override
    MetricType getStatType()
    {
        return MetricType.StepCount;
    }

    //endregion
}
