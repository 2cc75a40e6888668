/*
 * Maps a distance onto a run's step series. Before the first entry it returns that entry's value,
 * and between entries it holds the lower entry's value or interpolates across a Stop or AutoStop
 * gap. Past a final Stop entry it adds the overshoot. countAtTime subtracts that mapped value from
 * its input, and hasStopBetween scans the run states for a Stopped entry.
 */
package com.lanteza.meter;

final class ElevationProfile extends ValueSource
{
	private ElevationProfile(int runId)
	{
		super(runId);
		this.profile = RunStateData.get(runId);
	}

	static ElevationProfile create(int runId)
	{
		// Invalid run ids and runs with no states both yield null.
		if (!RunStore.isValidRunId(runId))
			return null;
		ElevationProfile profile = new ElevationProfile(runId);
		return profile.size2() == 0 ? null : profile;
	}

	////////////////////////////////////////////////////////////////////////////////

	double altitudeAt(double distance)
	{
		AxisRange[] steps = this.profile.getStepSeries();
		int maxIndex = steps.length;
		// An empty step series maps every distance to 0.
		if (maxIndex <= 0)
			return 0;

		// check bounds
		{
			AxisRange minStep = steps[0];
			if (distance <= minStep.minValue)
				return minStep.step;
		}

		{
			AxisRange maxStep = steps[maxIndex - 1];
			final float maxDistance = maxStep.minValue;
			if (distance >= maxDistance)
			{
				// return the last step value; past it while stopped,
				// add the offset beyond the last state
				double finalAltitude = maxStep.step;
				if (distance > maxDistance)
				{
					if (maxStep.axis == EventType.Stop)
						finalAltitude += (distance - maxDistance);
				}
				return finalAltitude;
			}
		}

		Bracket index = this.bracketAtTime(distance);
		if (index.index() > -1)
			return steps[index.index()].step;

		int lowerBound = index.lowerIndex();
		int upperBound = index.upperIndex();
		AxisRange stopState = steps[lowerBound];
		if (stopState.axis == EventType.Stop || stopState.axis == EventType.AutoStop)
		{
			// stopped: interpolate between this state and the next one
			final float stopTime = stopState.minValue;
			AxisRange resumeState = steps[upperBound];
			// For example, a Stop at 200 with value 50 and the next entry at 260 with 80: distance
			// 230 gives fraction 0.5 and 65.
			double fraction = (distance - stopTime) / (resumeState.minValue - stopTime);
			return stopState.step + (resumeState.step - stopState.step) * fraction;
		}
		else
		// not stopped; return value for state at next lowest distance
		{
			return stopState.step;
		}
	}

	/**
	 * Return true if a stopped state occurs within the given range.
	 */
	boolean hasStopBetween(double from, double to)
	{
		boolean isStopFound = false;
		boolean isStarted = false;
		Sample[] events = this.profile.getRunStates();
		for (Sample event : events)
		{
			if (event.distance >= from)
				isStarted = true;
			// Entries at or beyond to end the scan, so a stop exactly at to is not counted.
			if (event.distance >= to)
				break;

			if (isStarted && event.lap == RunState.Stopped)
			{
				isStopFound = true;
				break;
			}
		}
		return isStopFound;
	}

	@Override
	double countAtTime(double x)
	{
		return x - this.altitudeAt(x);
	}

	@Override
	int size2()
	{
		return this.profile != null ? this.profile.getCount2() : 0;
	}

	@Override
	double timeOffsetAtIndex(int index)
	{
		return this.profile.getRunStates()[index].distance;
	}

	////////////////////////////////////////////////////////////////////////////////

	private final RunStateData profile;
}
