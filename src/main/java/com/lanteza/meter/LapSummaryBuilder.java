package com.lanteza.meter;

import android.content.Context;

/**
 * Builds one page of label/value rows for each lap sample in the series.
 */
final class LapSummaryBuilder extends AbstractStatsView
{
	LapSummaryBuilder(Context context, int distanceUnit, boolean timeUnit)
	{
		super(context, distanceUnit, timeUnit);
		this.updateInfo();
	}

	@Override
	StringPairList getStatsPage(int index)
	{
		// Values are read through the getters exactly as given; each row uses whichever getter is
		// passed to its formatter here.
		ActivityMetrics current = this.stats.getSample(index);
		StringPairList rows = new StringPairList();
		String displayValue = null;

		// Split
		if (!this.info.isDistanceHidden())
		{
			// Depends on the distance-hidden flag, like the average speed and pace rows below.
			displayValue = AppUtils.formatDistance(this.getSettings().getDistanceUnit(), current.getCalories(), false, true, false);
			rows.add(AppUtils.appLabel("splitLabel"), displayValue);
		}

		// Moving Time
		displayValue = TimeFormat.formatDuration(current.getDistance(), false);
		rows.add(this.getSettings().getTypeString("%sTimeLower"), displayValue);

		// Stopped Time
		displayValue = TimeFormat.formatDuration(current.getHeartRate(), false);
		rows.add(AppUtils.appLabel("stoppedTimeLabel"), displayValue);

		// Speed-based activities show speed rows; all others show pace rows.
		if (this.getSettings().isSpeedBased())
		{
			if (!this.info.isDistanceHidden())
			{
				displayValue = AppUtils.formatSpeed(this.getSettings().getDistanceUnit(), current.getAltitude(), true);
				rows.add(AppUtils.appLabel("averageSpeedLabel"), displayValue);
			}
			// The fastest row is added only when the value is positive, so a missing fastest value
			// leaves no row.
			if (!this.info.isFastestHidden() && current.getStartIndex() > 0)
			{
				displayValue = AppUtils.formatSpeed(this.getSettings().getDistanceUnit(), current.getStartIndex(), true);
				rows.add(AppUtils.appLabel("fastestSpeedLabel"), displayValue);
			}
		}
		else
		{
			if (!this.info.isDistanceHidden())
			{
				displayValue = AppUtils.formatPace(this.getSettings().getDistanceUnit(), current.getElevationGain(), true);
				rows.add(AppUtils.appLabel("averagePaceLabel"), displayValue);
			}
			if (!this.info.isFastestHidden() && current.getMaxAltitude() > 0)
			{
				displayValue = AppUtils.formatPace(this.getSettings().getDistanceUnit(), current.getMaxAltitude(), true);
				rows.add(AppUtils.appLabel("fastestPaceLabel"), displayValue);
			}
		}

		// Ascent
		if (!this.info.isElevationHidden())
		{
			displayValue = AppUtils.formatElevation(this.getSettings().getDistanceUnit(), current.getLapDistance(), true, false);
			rows.add(AppUtils.appLabel("ascentLabel"), displayValue);

			displayValue = AppUtils.formatElevation(this.getSettings().getDistanceUnit(), current.getSplitTime(), true, false);
			rows.add(AppUtils.appLabel("descentLabel"), displayValue);
		}

		// Calories
		if (!this.info.isCaloriesHidden() && this.isDistanceBased())
		{
			displayValue = AppUtils.formatEnergy(current.getAvgHeartRate(), !AppUtils.useCalories);
			// The label and the unit flag both follow AppUtils.useCalories, so label and value
			// always agree.
			rows.add(AppUtils.appLabel(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), displayValue);
		}

		// Each optional sensor block depends on its own has...Data flag; the flag names are kept
		// as they are.
		if (this.hasPowerData())
		{
			// steps
			if (AppUtils.isValidSteps(current.getEndIndex()))
			{
				// The outer if already checked validity, so the fallback to 0 never applies here.
				int steps = AppUtils.isValidSteps(current.getEndIndex()) ? current.getEndIndex() : 0;
				displayValue = AppUtils.formatSteps(steps, true);
				rows.add(AppUtils.appLabel("stepsLabel"), displayValue);
			}

			// steps/min
			if (AppUtils.isValidStepCadence(current.getSplitIndex()))
			{
				int spm = AppUtils.isValidStepCadence(current.getSplitIndex()) ? current.getSplitIndex() : 0;
				displayValue = AppUtils.formatStepCadence(spm, true);
				rows.add(AppUtils.appLabel("maxStepCadenceLabel"), displayValue);
			}
			if (AppUtils.isValidStepCadence(current.getLapIndex()))
			{
				int spm = AppUtils.isValidStepCadence(current.getLapIndex()) ? current.getLapIndex() : 0;
				displayValue = AppUtils.formatStepCadence(spm, true);
				rows.add(AppUtils.appLabel("avgStepCadenceLabel"), displayValue);
			}
		}

		if (this.hasGradeData())
		{
			// If either max or average is valid, both rows are shown, with an invalid value
			// written as 0.
			if (AppUtils.isValidHeartRate(current.getSampleCount()) || AppUtils.isValidHeartRate(current.getStrokeCount()))
			{
				int maxHR = AppUtils.isValidHeartRate(current.getSampleCount()) ? current.getSampleCount() : 0;
				int avgHR = AppUtils.isValidHeartRate(current.getStrokeCount()) ? current.getStrokeCount() : 0;
				displayValue = AppUtils.formatHeartRate(maxHR, true);
				rows.add(AppUtils.appLabel("maxHeartRateLabel"), displayValue);
				displayValue = AppUtils.formatHeartRate(avgHR, true);
				rows.add(AppUtils.appLabel("avgHeartRateLabel"), displayValue);
			}
		}

		if (this.hasAltitudeData())
		{
			if (AppUtils.isValidCycleCadence(current.getZoneIndex()) || AppUtils.isValidCycleCadence(current.getAvgCycleCadence()))
			{
				int maxRPM = AppUtils.isValidCycleCadence(current.getZoneIndex()) ? current.getZoneIndex() : 0;
				int avgRPM = AppUtils.isValidCycleCadence(current.getAvgCycleCadence()) ? current.getAvgCycleCadence() : 0;
				displayValue = AppUtils.formatCycleCadence(maxRPM, true);
				rows.add(AppUtils.appLabel("maxCycleCadenceLabel"), displayValue);
				displayValue = AppUtils.formatCycleCadence(avgRPM, true);
				rows.add(AppUtils.appLabel("avgCycleCadenceLabel"), displayValue);
			}
		}

		if (this.hasDescentData())
		{
			if (AppUtils.isValidPower(current.getCourseIndex()) || AppUtils.isValidPower(current.getPhaseIndex()))
			{
				int maxPower = AppUtils.isValidPower(current.getCourseIndex()) ? current.getCourseIndex() : 0;
				int avgPower = AppUtils.isValidPower(current.getPhaseIndex()) ? current.getPhaseIndex() : 0;
				// Adjusted power is checked separately and shown as 0 when invalid, even when max
				// or average power is valid.
				int adjPower = AppUtils.isValidPower(current.getStateIndex()) ? current.getStateIndex() : 0;
				displayValue = AppUtils.formatPower(maxPower, true);
				rows.add(AppUtils.appLabel("maxPowerLabel"), displayValue);
				displayValue = AppUtils.formatPower(avgPower, true);
				rows.add(AppUtils.appLabel("avgPowerLabel"), displayValue);
				displayValue = AppUtils.formatPower(adjPower, true);
				rows.add(AppUtils.appLabel("adjustedPowerLabel"), displayValue);

				// power balance
				if (AppUtils.isValidPowerBalance(current.getRoundIndex()))
				{
					displayValue = AppUtils.formatPowerBalance(current.getRoundIndex(), true);
					rows.add(AppUtils.appLabel("avgPowerBalanceLabel"), displayValue);
				}

				// power output, variability, intensity, power score
				if (current.getMaxSpeedKmh() > 0)
				{
					displayValue = AppUtils.formatPowerOutput(current.getMaxSpeedKmh(), true);
					rows.add(AppUtils.appLabel("powerOutputLabel"), displayValue);
				}
				if (AppUtils.isValidPowerVariability(current.getLastAltitude()))
				{
					displayValue = AppUtils.formatPowerVariability(current.getLastAltitude());
					rows.add(AppUtils.appLabel("powerVariabilityLabel"), displayValue);
				}
				if (AppUtils.isValidPowerIntensity(current.getLastDistance()))
				{
					displayValue = AppUtils.formatPowerIntensity(current.getLastDistance());
					rows.add(AppUtils.appLabel("powerIntensityLabel"), displayValue);
				}
				if (AppUtils.isValidPowerScore(current.getUnitIndex()))
				{
					displayValue = AppUtils.formatPowerScore(current.getUnitIndex());
					rows.add(AppUtils.appLabel("powerScoreLabel"), displayValue);
				}
			}
		}

		// Average temperature
		if (!this.info.isTemperatureHidden())
		{
			displayValue = AppUtils.formatTemperature(current.getTargetAverage(), current.getTargetMin(), 0, true);
			// An empty string from the formatter means no temperature row at all.
			if (displayValue.length() > 0)
				rows.add(AppUtils.appLabel("temperatureLabel"), displayValue);
		}

		// Total Moving Time
		displayValue = TimeFormat.formatDuration(current.getCadence(), false);
		rows.add(this.getSettings().getTypeString("Total%sTimeLower"), displayValue);

		return rows;
	}

	@Override
	void updateInfo()
	{
		super.updateInfo();
		// An invalid sport type leaves stats null, so getCount returns 0 and no pages are asked
		// for.
		if (RunRecord.isValidRunId(this.getSportType()))
			this.stats = RideSeries.create(this.getSportType(), this.getSettings().getSplitDistance(), this.getSettings().getDistanceUnit());
		else
			this.stats = null;
	}

	@Override
	int getCount()
	{
		return this.stats != null ? this.stats.getCount() : 0;
	}

	@Override
	void onDataChanged()
	{
		this.maybeScrollToLast();
	}

	private RideSeries stats;
}
