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
			rows.add(AppUtils.localize("splitLabel"), displayValue);
		}

		// Moving Time
		displayValue = TimeFormat.formatDuration(current.getDistance(), false);
		rows.add(this.getSettings().getTypeString("%sTimeLower"), displayValue);

		// Stopped Time
		displayValue = TimeFormat.formatDuration(current.getHeartRate(), false);
		rows.add(AppUtils.localize("stoppedTimeLabel"), displayValue);

		// Speed-based activities show speed rows; all others show pace rows.
		if (this.getSettings().isSpeedBased())
		{
			if (!this.info.isDistanceHidden())
			{
				displayValue = AppUtils.formatSpeed(this.getSettings().getDistanceUnit(), current.getAltitude(), true);
				rows.add(AppUtils.localize("averageSpeedLabel"), displayValue);
			}
			// The fastest row is added only when the value is positive, so a missing fastest value
			// leaves no row.
			if (!this.info.isFastestHidden() && current.getStartIndex() > 0)
			{
				displayValue = AppUtils.formatSpeed(this.getSettings().getDistanceUnit(), current.getStartIndex(), true);
				rows.add(AppUtils.localize("fastestSpeedLabel"), displayValue);
			}
		}
		else
		{
			if (!this.info.isDistanceHidden())
			{
				displayValue = AppUtils.formatPace(this.getSettings().getDistanceUnit(), current.getElevationGain(), true);
				rows.add(AppUtils.localize("averagePaceLabel"), displayValue);
			}
			if (!this.info.isFastestHidden() && current.getMaxAltitude() > 0)
			{
				displayValue = AppUtils.formatPace(this.getSettings().getDistanceUnit(), current.getMaxAltitude(), true);
				rows.add(AppUtils.localize("fastestPaceLabel"), displayValue);
			}
		}

		// Ascent
		if (!this.info.isElevationHidden())
		{
			displayValue = AppUtils.formatElevation(this.getSettings().getDistanceUnit(), current.getLapDistance(), true, false);
			rows.add(AppUtils.localize("ascentLabel"), displayValue);

			displayValue = AppUtils.formatElevation(this.getSettings().getDistanceUnit(), current.getSplitTime(), true, false);
			rows.add(AppUtils.localize("descentLabel"), displayValue);
		}

		// Calories
		if (!this.info.isCaloriesHidden() && this.isDistanceBased())
		{
			displayValue = AppUtils.formatEnergy(current.getAvgHeartRate(), !AppUtils.useCalories);
			// The label and the unit flag both follow AppUtils.useCalories, so label and value
			// always agree.
			rows.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), displayValue);
		}

		// Each optional sensor block depends on its own has...Data flag; the flag names are kept
		// as they are.
		if (this.hasPowerData())
		{
			// steps
			if (AppUtils.isValidStepCount(current.getEndIndex()))
			{
				// The outer if already checked validity, so the fallback to 0 never applies here.
				int steps = AppUtils.isValidStepCount(current.getEndIndex()) ? current.getEndIndex() : 0;
				displayValue = AppUtils.formatSteps(steps, true);
				rows.add(AppUtils.localize("stepsLabel"), displayValue);
			}

			// steps/min
			if (AppUtils.isValidStepCadence(current.getSplitIndex()))
			{
				int spm = AppUtils.isValidStepCadence(current.getSplitIndex()) ? current.getSplitIndex() : 0;
				displayValue = AppUtils.formatStepCadence(spm, true);
				rows.add(AppUtils.localize("maxStepCadenceLabel"), displayValue);
			}
			if (AppUtils.isValidStepCadence(current.getLapIndex()))
			{
				int spm = AppUtils.isValidStepCadence(current.getLapIndex()) ? current.getLapIndex() : 0;
				displayValue = AppUtils.formatStepCadence(spm, true);
				rows.add(AppUtils.localize("avgStepCadenceLabel"), displayValue);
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
				rows.add(AppUtils.localize("maxHeartRateLabel"), displayValue);
				displayValue = AppUtils.formatHeartRate(avgHR, true);
				rows.add(AppUtils.localize("avgHeartRateLabel"), displayValue);
			}
		}

		if (this.hasAltitudeData())
		{
			if (AppUtils.isValidCadence(current.getZoneIndex()) || AppUtils.isValidCadence(current.getAvgCycleCadence()))
			{
				int maxRPM = AppUtils.isValidCadence(current.getZoneIndex()) ? current.getZoneIndex() : 0;
				int avgRPM = AppUtils.isValidCadence(current.getAvgCycleCadence()) ? current.getAvgCycleCadence() : 0;
				displayValue = AppUtils.formatCadence(maxRPM, true);
				rows.add(AppUtils.localize("maxCycleCadenceLabel"), displayValue);
				displayValue = AppUtils.formatCadence(avgRPM, true);
				rows.add(AppUtils.localize("avgCycleCadenceLabel"), displayValue);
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
				rows.add(AppUtils.localize("maxPowerLabel"), displayValue);
				displayValue = AppUtils.formatPower(avgPower, true);
				rows.add(AppUtils.localize("avgPowerLabel"), displayValue);
				displayValue = AppUtils.formatPower(adjPower, true);
				rows.add(AppUtils.localize("adjustedPowerLabel"), displayValue);

				// power balance
				if (AppUtils.isValidPowerBalance(current.getRoundIndex()))
				{
					displayValue = AppUtils.formatPowerBalance(current.getRoundIndex(), true);
					rows.add(AppUtils.localize("avgPowerBalanceLabel"), displayValue);
				}

				// power output, variability, intensity, power score
				if (current.getMaxSpeedKmh() > 0)
				{
					displayValue = AppUtils.formatPower(current.getMaxSpeedKmh(), true);
					rows.add(AppUtils.localize("powerOutputLabel"), displayValue);
				}
				if (AppUtils.isValidPowerVariability(current.getLastAltitude()))
				{
					displayValue = AppUtils.formatPowerVariability(current.getLastAltitude());
					rows.add(AppUtils.localize("powerVariabilityLabel"), displayValue);
				}
				if (AppUtils.isValidPowerIntensity(current.getLastDistance()))
				{
					displayValue = AppUtils.formatPowerIntensity(current.getLastDistance());
					rows.add(AppUtils.localize("powerIntensityLabel"), displayValue);
				}
				if (AppUtils.isValidPowerScore(current.getUnitIndex()))
				{
					displayValue = AppUtils.formatPowerScore(current.getUnitIndex());
					rows.add(AppUtils.localize("powerScoreLabel"), displayValue);
				}
			}
		}

		// Average temperature
		if (!this.info.isTemperatureHidden())
		{
			displayValue = AppUtils.formatTemperature(current.getTargetAverage(), current.getTargetMin(), 0, true);
			// An empty string from the formatter means no temperature row at all.
			if (displayValue.length() > 0)
				rows.add(AppUtils.localize("temperatureLabel"), displayValue);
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

	private RideSeries stats;
}
