package com.lanteza.meter;

import android.content.Context;

/**
 * Graph of ascent against both distance and time.
 */
final class AscentGraph extends GraphView2
{
	AscentGraph(final Context context)
	{
		super(context);
	}
	
	/**
	 * Without a source both series are cleared; with one, each series takes the current units and
	 * highlight state.
	 */
	@Override
	void initSeries()
    {
        if (getSource()!=null)
        {
            HorizontalChartAxis e = new SummaryStatistic(getOwner(), 3, this.units, false);
            e.setSelected(isHighlighted());
            setDistanceSeries(e);
            ConvertedValueSeries timeSeries = new ConvertedValueSeries(getOwner(), 3, this.units, false);
            timeSeries.setSelected(isHighlighted());
            timeSeries.setOrigin(getSource().getOrigin());
            setTimeSeries(timeSeries);
        }
        else
        {
            setDistanceSeries(null);
            setTimeSeries(null);
        }
    }
	
	void setUnits(final DistanceUnit units)
	{
		this.units = units;
	}

	@Override
	MetricGraphType getSeriesType()
	{
		return MetricGraphType.AscentByTime;
	}
	
	@Override
	MetricType getMetric()
	{
		return MetricType.Ascent;
	}

	/**
	 * Scales and labels depend on units, so setUnits should be called before this runs.
	 */
	@Override
	void updateLabels()
	{
		super.updateLabels();
        setUpperBound(upperBound());
        setLowerBound(lowerBound());
        setStepSize(stepSize());
		setPrimaryScale(primaryScaleFor(this.units));
		setSecondaryScale(secondaryScaleFor(this.units));
		setDistanceScale(distanceScaleFor(this.units));
		setValueLabel(AppUtils.localize("GraphViewLabelAscent"));
		if (this.units==DistanceUnit.Miles)
		{
			setDistanceLabel(AppUtils.localize("minorDistanceMeasureMiles"));
		}
		else if (this.units==DistanceUnit.Kilometers)
		{
			setDistanceLabel(AppUtils.localize("minorDistanceMeasureKilometers"));
		}
		else
		{
			setDistanceLabel(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
		}
	}

	private DistanceUnit units;
}
