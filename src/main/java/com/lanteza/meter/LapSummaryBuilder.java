/*
 * Builds one label and value page per split of a run, using a RideSeries made in updateInfo from
 * the run id returned by getSportType, the split distance and the distance unit. Each page lists
 * split distance, moving and stopped time, speed or pace, elevation and energy, as far as the info
 * flags allow. Sensor groups follow: steps under hasPowerData, heart rate under hasGradeData,
 * crank cadence under hasAltitudeData and power under hasDescentData. Temperature and total time
 * close the page, and getCount is 0 whenever no series exists.
 */
package com.lanteza.meter;

import android.content.Context;

final class LapSummaryBuilder extends AbstractStatsView
{
	LapSummaryBuilder(Context context, int distanceUnit, boolean timeUnit)
	{
		super(context, distanceUnit, timeUnit);
		// Building the series here means getCount has a value before the first page is requested.
		this.updateInfo();
	}

	@Override
	StringPairList getStatsPage(int index)
	{
		// index selects the split whose metrics fill this page.
		ActivityMetrics current = this.stats.getSample(index);
		StringPairList rows = new StringPairList();
		String displayValue = null;

		// Split
		if (!this.info.hidesDistance())
		{
			displayValue = AppUtils.formatDistance(this.getSettings().getDistanceUnit(), current.getEndDistanceOffset(), false, true, false);
			rows.add(AppUtils.localize("splitLabel"), displayValue);
		}

		// Moving Time
		displayValue = TimeFormat.formatDuration(current.getIntervalRunTime(), false);
		// The time label comes from the settings' type string, so its wording follows the activity
		// type.
		rows.add(this.getSettings().getTypeString("%sTimeLower"), displayValue);

		// Stopped Time
		displayValue = TimeFormat.formatDuration(current.getStoppedTime(), false);
		rows.add(AppUtils.localize("stoppedTimeLabel"), displayValue);

		// The settings decide between speed and pace; fastest rows need a positive value as well
		// as the hidesFastest flag turned off.
		if (this.getSettings().isSpeedBased())
		{
			if (!this.info.hidesDistance())
			{
				displayValue = AppUtils.formatSpeed(this.getSettings().getDistanceUnit(), current.getAverageSpeed(), true);
				rows.add(AppUtils.localize("averageSpeedLabel"), displayValue);
			}
			if (!this.info.hidesFastest() && current.getFastestSpeed() > 0)
			{
				displayValue = AppUtils.formatSpeed(this.getSettings().getDistanceUnit(), current.getFastestSpeed(), true);
				rows.add(AppUtils.localize("fastestSpeedLabel"), displayValue);
			}
		}
		else
		{
			if (!this.info.hidesDistance())
			{
				displayValue = AppUtils.formatPace(this.getSettings().getDistanceUnit(), current.getAveragePace(), true);
				rows.add(AppUtils.localize("averagePaceLabel"), displayValue);
			}
			if (!this.info.hidesFastest() && current.getFastestPace() > 0)
			{
				displayValue = AppUtils.formatPace(this.getSettings().getDistanceUnit(), current.getFastestPace(), true);
				rows.add(AppUtils.localize("fastestPaceLabel"), displayValue);
			}
		}

		// Ascent
		if (!this.info.hidesElevation())
		{
			// Ascent and descent share the hidesElevation flag.
			displayValue = AppUtils.formatElevation(this.getSettings().getDistanceUnit(), current.getAscent(), true, false);
			rows.add(AppUtils.localize("ascentLabel"), displayValue);

			displayValue = AppUtils.formatElevation(this.getSettings().getDistanceUnit(), current.getDescent(), true, false);
			rows.add(AppUtils.localize("descentLabel"), displayValue);
		}

		// Calories
		if (!this.info.hidesCalories() && this.isDistanceBased())
		{
			displayValue = AppUtils.formatEnergy(current.getCalories(), !AppUtils.useCalories);
			rows.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), displayValue);
		}

		if (this.hasPowerData())
		{
			// steps
			if (AppUtils.isValidStepCount(current.getSteps()))
			{
				int steps = AppUtils.isValidStepCount(current.getSteps()) ? current.getSteps() : 0;
				displayValue = AppUtils.formatSteps(steps, true);
				rows.add(AppUtils.localize("stepsLabel"), displayValue);
			}

			// steps/min
			if (AppUtils.isValidStepCadence(current.getMaxStepsPerMinute()))
			{
				int spm = AppUtils.isValidStepCadence(current.getMaxStepsPerMinute()) ? current.getMaxStepsPerMinute() : 0;
				displayValue = AppUtils.formatStepCadence(spm, true);
				rows.add(AppUtils.localize("maxStepCadenceLabel"), displayValue);
			}
			if (AppUtils.isValidStepCadence(current.getAvgStepsPerMinute()))
			{
				int spm = AppUtils.isValidStepCadence(current.getAvgStepsPerMinute()) ? current.getAvgStepsPerMinute() : 0;
				displayValue = AppUtils.formatStepCadence(spm, true);
				rows.add(AppUtils.localize("avgStepCadenceLabel"), displayValue);
			}
		}

		if (this.hasGradeData())
		{
			// The pair is shown when either value is valid, with the invalid one shown as 0; for
			// example, max 172 with no average gives 172 and 0.
			if (AppUtils.isValidHeartRate(current.getMaxHeartRate()) || AppUtils.isValidHeartRate(current.getAvgHeartRate()))
			{
				int maxHR = AppUtils.isValidHeartRate(current.getMaxHeartRate()) ? current.getMaxHeartRate() : 0;
				int avgHR = AppUtils.isValidHeartRate(current.getAvgHeartRate()) ? current.getAvgHeartRate() : 0;
				displayValue = AppUtils.formatHeartRate(maxHR, true);
				rows.add(AppUtils.localize("maxHeartRateLabel"), displayValue);
				displayValue = AppUtils.formatHeartRate(avgHR, true);
				rows.add(AppUtils.localize("avgHeartRateLabel"), displayValue);
			}
		}

		if (this.hasAltitudeData())
		{
			// Crank cadence follows the same either-valid rule, zeroing the invalid value.
			if (AppUtils.isValidCadence(current.getMaxCrankRpm()) || AppUtils.isValidCadence(current.getAvgCrankRpm()))
			{
				int maxRPM = AppUtils.isValidCadence(current.getMaxCrankRpm()) ? current.getMaxCrankRpm() : 0;
				int avgRPM = AppUtils.isValidCadence(current.getAvgCrankRpm()) ? current.getAvgCrankRpm() : 0;
				displayValue = AppUtils.formatCadence(maxRPM, true);
				rows.add(AppUtils.localize("maxCycleCadenceLabel"), displayValue);
				displayValue = AppUtils.formatCadence(avgRPM, true);
				rows.add(AppUtils.localize("avgCycleCadenceLabel"), displayValue);
			}
		}

		if (this.hasDescentData())
		{
			if (AppUtils.isValidPower(current.getMaxPower()) || AppUtils.isValidPower(current.getAvgPower()))
			{
				int maxPower = AppUtils.isValidPower(current.getMaxPower()) ? current.getMaxPower() : 0;
				int avgPower = AppUtils.isValidPower(current.getAvgPower()) ? current.getAvgPower() : 0;
				// Max, average and adjusted power are all listed once either max or average is
				// valid, each replaced by 0 if invalid.
				int adjPower = AppUtils.isValidPower(current.getNormalizedPower()) ? current.getNormalizedPower() : 0;
				displayValue = AppUtils.formatPower(maxPower, true);
				rows.add(AppUtils.localize("maxPowerLabel"), displayValue);
				displayValue = AppUtils.formatPower(avgPower, true);
				rows.add(AppUtils.localize("avgPowerLabel"), displayValue);
				displayValue = AppUtils.formatPower(adjPower, true);
				rows.add(AppUtils.localize("adjustedPowerLabel"), displayValue);

				// power balance
				if (AppUtils.isValidPowerBalance(current.getPowerBalance()))
				{
					displayValue = AppUtils.formatPowerBalance(current.getPowerBalance(), true);
					rows.add(AppUtils.localize("avgPowerBalanceLabel"), displayValue);
				}

				// power output, variability, intensity, power score
				if (current.getPowerOutput() > 0)
				{
					displayValue = AppUtils.formatPower(current.getPowerOutput(), true);
					rows.add(AppUtils.localize("powerOutputLabel"), displayValue);
				}
				if (AppUtils.isValidPowerVariability(current.getVariabilityIndex()))
				{
					displayValue = AppUtils.formatPowerVariability(current.getVariabilityIndex());
					rows.add(AppUtils.localize("powerVariabilityLabel"), displayValue);
				}
				if (AppUtils.isValidPowerIntensity(current.getIntensityFactor()))
				{
					displayValue = AppUtils.formatPowerIntensity(current.getIntensityFactor());
					rows.add(AppUtils.localize("powerIntensityLabel"), displayValue);
				}
				if (AppUtils.isValidPowerScore(current.getTrainingStressScore()))
				{
					displayValue = AppUtils.formatPowerScore(current.getTrainingStressScore());
					rows.add(AppUtils.localize("powerScoreLabel"), displayValue);
				}
			}
		}

		// Average temperature
		if (!this.info.hidesTemperature())
		{
			displayValue = AppUtils.formatTemperatureRange(current.getMinTemperature(), current.getMaxTemperature(), 0, true);
			// An empty range string means no temperature row.
			if (displayValue.length() > 0)
				rows.add(AppUtils.localize("temperatureLabel"), displayValue);
		}

		// Total Moving Time
		displayValue = TimeFormat.formatDuration(current.getEndRunTimeOffset(), false);
		rows.add(this.getSettings().getTypeString("Total%sTimeLower"), displayValue);

		return rows;
	}

	@Override
	void updateInfo()
	{
		super.updateInfo();
		// Only a valid run id gets a series; otherwise stats is null and the view has no pages.
		if (RunStore.isValidRunId(this.getSportType()))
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

	/**
	 * Per-split metrics, rebuilt by updateInfo; null when the run id is invalid.
	 */
	private RideSeries stats;
}
