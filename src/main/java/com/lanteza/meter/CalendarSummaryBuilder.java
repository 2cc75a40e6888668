package com.lanteza.meter;

import android.content.Context;

/**
 * Table of per-period activity totals; tapping a row opens the plan view.
 */
final class CalendarSummaryBuilder extends MeterPane
{
	CalendarSummaryBuilder(Context context)
	{
		super(context);
	}

	@Override
	void bindItem(int section, int row, TableCell cell)
	{
		final Context context = this.getContext();
		if (context != null && this.rows != null)
		{
			// The row's getOrder value is passed as the plan id.
			MeterRow summary = this.rows.findRow(section, row);
			PlanActivity.PlanExtras planExtras = new PlanActivity.PlanExtras();
			planExtras.setPlanId(summary.getOrder());
			planExtras.launch(context);
		}
	}

	@Override
	String tooltipAt(int index)
	{
		// tooltipAt assumes rows were loaded by loadRows; while rows is null it throws.
		return this.rows.rows.get(index).getUnitName();
	}

	@Override
	StringPairList getRowAt(int section, int row)
	{
		MeterRow summary = this.rows.findRow(section, row);
		StringPairList result = new StringPairList();
		String text = null;
		Activity2 activity = summary.getPreviousLap();

		// Rows with no activity get an empty list.
		if (activity != null)
		{
			boolean isSpeedBased = activity.isSpeedBased();
			DistanceUnit2 unit = activity.getDistanceUnit();
			// A zero total makes both energy rows, total and average, disappear.
			boolean hasData = summary.totalCalories > 0;

			text = AppUtils.format("%d", summary.activityCount);
			result.add(AppUtils.localize("CalendarCount"), text);

			text = AppUtils.formatDistance(unit, summary.totalDistance, false, true, true);
			result.add(AppUtils.localize("distanceLabel"), text);

			text = TimeFormat.formatDuration(summary.totalTime, true);
			result.add(activity.getTypeString("%sTimeLower"), text);

			text = AppUtils.formatElevation(unit, summary.totalAscent, true, true);
			result.add(AppUtils.localize("ascentLabel"), text);

			text = AppUtils.formatElevation(unit, summary.totalDescent, true, true);
			result.add(AppUtils.localize("descentLabel"), text);

			if (hasData)
			{
				text = AppUtils.formatEnergy(summary.totalCalories, !AppUtils.useCalories);
				result.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), text);
			}

			// The averages divide by activityCount, so every summary shown must have at least one
			// activity.
			text = AppUtils.formatDistance(unit, summary.totalDistance / summary.activityCount, false, true, false);
			result.add(AppUtils.localize("CalendarAverageDistance"), text);

			text = TimeFormat.formatDuration(summary.totalTime / summary.activityCount, true);
			result.add(activity.getTypeString("Average%sTimeLower"), text);

			text = AppUtils.formatElevation(unit, summary.totalAscent / summary.activityCount, true, false);
			result.add(AppUtils.localize("CalendarAverageAscent"), text);

			text = AppUtils.formatElevation(unit, summary.totalDescent / summary.activityCount, true, false);
			result.add(AppUtils.localize("CalendarAverageDescent"), text);

			if (hasData)
			{
				text = AppUtils.formatEnergy(summary.totalCalories / summary.activityCount, !AppUtils.useCalories);
				result.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), text);
			}

			if (isSpeedBased)
			{
				text = AppUtils.formatSpeed(unit, AppUtils.computeSpeed(summary.totalDistance, summary.totalTime), true);
				result.add(AppUtils.localize("CalendarAverageSpeed"), text);

				if (summary.maxSpeed > 0)
				{
					text = AppUtils.formatSpeed(unit, summary.maxSpeed, true);
					result.add(AppUtils.localize("fastestSpeedLabel"), text);
				}
			}
			else
			{
				text = AppUtils.formatPace(unit, AppUtils.computePace(summary.totalDistance, summary.totalTime), true);
				result.add(AppUtils.localize("CalendarAveragePace"), text);

				// In pace mode minSpeed holds the fastest pace value.
				if (summary.minSpeed > 0)
				{
					text = AppUtils.formatPace(unit, summary.minSpeed, true);
					result.add(AppUtils.localize("fastestPaceLabel"), text);
				}
			}

			if (summary.totalSteps > 0)
			{
				text = AppUtils.formatSteps(summary.totalSteps, true);
				result.add(AppUtils.localize("stepsLabel"), text);
			}
			if (summary.maxStepCadence > 0)
			{
				text = AppUtils.formatStepCadence(summary.maxStepCadence, true);
				result.add(AppUtils.localize("maxStepCadenceLabel"), text);
			}
			// Needs both steps and duration so the cadence division cannot divide by zero.
			if (summary.totalSteps > 0 && summary.stepDuration > 0)
			{
				int avgSPM = AppUtils.stepsPerMinute(summary.totalSteps, summary.stepDuration);
				if (avgSPM > 0)
				{
					text = AppUtils.formatStepCadence(avgSPM, true);
					result.add(AppUtils.localize("avgStepCadenceLabel"), text);
				}
			}

			if (summary.heartRateDuration > 0 || summary.maxHeartRate > 0)
			{
				// The average is the total divided by duration, truncated; e.g. total 9000 over 60
				// gives 150. With no duration it is 0.
				int avgHR = (summary.heartRateDuration > 0) ? ((int)(summary.heartRateTotal / summary.heartRateDuration)) : 0;
				text = AppUtils.formatHeartRate(summary.maxHeartRate, true);
				result.add(AppUtils.localize("maxHeartRateLabel"), text);
				text = AppUtils.formatHeartRate(avgHR, true);
				result.add(AppUtils.localize("avgHeartRateLabel"), text);
			}

			if (summary.cycleCadenceDuration > 0 || summary.maxCycleCadence > 0)
			{
				int avgRPM = (summary.cycleCadenceDuration > 0) ? ((int)(summary.cycleCadenceTotal / summary.cycleCadenceDuration)) : 0;
				text = AppUtils.formatCadence(summary.maxCycleCadence, true);
				result.add(AppUtils.localize("maxCycleCadenceLabel"), text);
				text = AppUtils.formatCadence(avgRPM, true);
				result.add(AppUtils.localize("avgCycleCadenceLabel"), text);
			}

			if (summary.powerDuration > 0 || summary.maxPower > 0)
			{
				int avgPower = (summary.powerDuration > 0) ? ((int)(summary.powerTotal / summary.powerDuration)) : 0;
				text = AppUtils.formatPower(summary.maxPower, true);
				result.add(AppUtils.localize("maxPowerLabel"), text);
				text = AppUtils.formatPower(avgPower, true);
				result.add(AppUtils.localize("avgPowerLabel"), text);

				if (summary.powerBalanceDuration > 0)
				{
					// Rounded and not truncated, unlike the other averages.
					int allPower = (int)(Math.round(summary.powerBalanceTotal / summary.powerBalanceDuration));
					text = AppUtils.formatPowerBalance(allPower, true);
					result.add(AppUtils.localize("avgPowerBalanceLabel"), text);
				}

				if (summary.totalPowerOutput > 0)
				{
					text = AppUtils.formatPower(summary.totalPowerOutput, true);
					result.add(AppUtils.localize("powerOutputLabel"), text);
				}

				if (summary.normalizedPowerDuration > 0)
				{
					// Fourth root of the mean, e.g. a mean of 160000 gives 20.
					int adjPower = (int)(Math.round(Math.pow(summary.normalizedPowerTotal / summary.normalizedPowerDuration, 0.25)));
					text = AppUtils.formatPower(adjPower, true);
					result.add(AppUtils.localize("adjustedPowerLabel"), text);

					// The ratio uses the truncated average power from above.
					double variability = AppUtils.computeRatio(adjPower, avgPower);
					if (AppUtils.isValidPowerVariability(variability))
					{
						text = AppUtils.formatPowerVariability(variability);
						result.add(AppUtils.localize("powerVariabilityLabel"), text);
					}
				}

				if (AppUtils.isValidPower(summary.peakPower20s))
				{
					text = AppUtils.formatPower(summary.peakPower20s, true);
					// Only the first peak row carries a label; later ones use a null label so they
					// read as its continuation.
					result.add(AppUtils.localize("peakPowerLabel"), text.concat(" (0:20)"));
				}

				if (AppUtils.isValidPower(summary.peakPower1m))
					result.add(null, AppUtils.formatPower(summary.peakPower1m, true).concat(" (1:00)"));

				if (AppUtils.isValidPower(summary.peakPower5m))
					result.add(null, AppUtils.formatPower(summary.peakPower5m, true).concat(" (5:00)"));

				if (AppUtils.isValidPower(summary.peakPower10m))
					result.add(null, AppUtils.formatPower(summary.peakPower10m, true).concat(" (10:00)"));

				if (AppUtils.isValidPower(summary.peakPower20m))
					result.add(null, AppUtils.formatPower(summary.peakPower20m, true).concat(" (20:00)"));

				if (AppUtils.isValidPower(summary.peakPower60m))
					result.add(null, AppUtils.formatPower(summary.peakPower60m, true).concat(" (1:00:00)"));
			}
		}
		return result;
	}

	@Override
	void loadRows()
	{
		this.rows = new SortedActivityList();
	}
}
