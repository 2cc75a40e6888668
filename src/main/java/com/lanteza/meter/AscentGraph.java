/*
 * Plots ascent against time. reset sets the default time and ascent bounds, the title and a
 * subtitle chosen by the stored distance unit. buildSeries attaches left and right axes only while
 * map styles are present.
 */
package com.lanteza.meter;

import android.content.Context;

final class AscentGraph extends GraphView2
{
	AscentGraph(final Context context)
	{
		super(context);
	}
	
	@Override
	void buildSeries()
    {
        // Without map styles both axes are cleared, so nothing is drawn on either side.
        if (getMapStyles() != null)
        {
            HorizontalChartAxis e = new SummaryStatistic(getViewport(), 3, this.units, false);
            e.setSelected(isHighlighted());
            setLeftAxis(e);
            ConvertedValueSeries timeSeries = new ConvertedValueSeries(getViewport(), 3, this.units, false);
            timeSeries.setSelected(isHighlighted());
            setRightAxis(timeSeries);
        }
        else
        {
            setLeftAxis(null);
            setRightAxis(null);
        }
    }
	
	void setDistanceUnit(final DistanceUnit2 units)
	{
		// Only stores the unit, which shows on the next reset or buildSeries.
		this.units = units;
	}

	@Override
	MetricGraphType getGraphType()
	{
		return MetricGraphType.AscentByTime;
	}
	
	@Override
	MetricType getMetricType()
	{
		return MetricType.Ascent;
	}

	@Override
	void reset()
	{
		super.reset();
		setLeftBound(getDefaultTimeMin());
		setRightBound(getDefaultTimeMax());
		setMinRangeX(getDefaultTimeMax());
		setTopBound(getDefaultAscentMin());
		setBottomBound(getDefaultAscentMax());
		setTitle(AppUtils.localize("GraphViewLabelAscent"));
		// Miles and Kilometers get their own keys; any other unit, null included, falls to the
		// nautical miles key.
		if (this.units==DistanceUnit2.Miles)
		{
			setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
		}
		else if (this.units==DistanceUnit2.Kilometers)
		{
			setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
		}
		else
		{
			setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}

	private DistanceUnit2 units;
}
