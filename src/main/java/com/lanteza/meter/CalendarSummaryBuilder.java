/*
 * Builds the label and value list for one summary row from its aggregate fields. Totals come
 * first, then per-entry averages that divide each total by sumZ, then speed or pace. Step,
 * heart-rate, cycle-cadence and power groups follow, each only when its sums or maxima are
 * positive. Units, the speed-or-pace choice and the time labels all come from the row's
 * previous-lap activity.
 */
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
		// With no context, or before loadRows has set rows, a tap does nothing.
		if (context != null && this.rows != null)
		{
			MeterRowList.MeterRow summary = this.rows.findRow(section, row);
			PlanActivity.PlanExtras planExtras = new PlanActivity.PlanExtras();
			// The row's order value is what PlanActivity receives as the plan id.
			planExtras.setPlanId(summary.getOrder());
			planExtras.launch(context);
		}
	}

	@Override
	String tooltipAt(int index)
	{
		// Unlike the other methods, the tooltip indexes the flat rows list directly rather than by
		// section and row.
		return this.rows.rows.get(index).getUnitName();
	}

	@Override
	StringPairList getRowAt(int section, int row)
	{
		MeterRowList.MeterRow summary = this.rows.findRow(section, row);
		StringPairList result = new StringPairList();
		String text = null;
		// Without a previous-lap activity no rows are added and an empty list is returned.
		Activity2 activity = summary.getPreviousLap();

		if (activity != null)
		{
			boolean isSpeedBased = activity.isSpeedBased();
			DistanceUnit2 unit = activity.getDistanceUnit();
			// Energy rows, both total and average, are shown only when the energy sum is positive.
			boolean hasData = summary.sumB > 0;

			// sumZ is shown as the entry count and is the divisor for every average below.
			text = AppUtils.format("%d", summary.sumZ);
			result.add(AppUtils.localize("CalendarCount"), text);

			text = AppUtils.formatDistance(unit, summary.sumW, false, true, true);
			result.add(AppUtils.localize("distanceLabel"), text);

			text = TimeFormat.formatDuration(summary.sumU, true);
			result.add(activity.getTypeString("%sTimeLower"), text);

			text = AppUtils.formatElevation(unit, summary.sumZ2, true, true);
			result.add(AppUtils.localize("ascentLabel"), text);

			text = AppUtils.formatElevation(unit, summary.sumA, true, true);
			result.add(AppUtils.localize("descentLabel"), text);

			if (hasData)
			{
				text = AppUtils.formatEnergy(summary.sumB, !AppUtils.useCalories);
				result.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), text);
			}

			// Each average is a total over sumZ; for example, sumW 42000 over sumZ 4 gives 10500
			// before formatting.
			text = AppUtils.formatDistance(unit, summary.sumW / summary.sumZ, false, true, false);
			result.add(AppUtils.localize("CalendarAverageDistance"), text);

			text = TimeFormat.formatDuration(summary.sumU / summary.sumZ, true);
			result.add(activity.getTypeString("Average%sTimeLower"), text);

			text = AppUtils.formatElevation(unit, summary.sumZ2 / summary.sumZ, true, false);
			result.add(AppUtils.localize("CalendarAverageAscent"), text);

			text = AppUtils.formatElevation(unit, summary.sumA / summary.sumZ, true, false);
			result.add(AppUtils.localize("CalendarAverageDescent"), text);

			if (hasData)
			{
				text = AppUtils.formatEnergy(summary.sumB / summary.sumZ, !AppUtils.useCalories);
				result.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), text);
			}

			if (isSpeedBased)
			{
				// Average speed comes from total distance and total time together, not from
				// averaging per-entry speeds.
				text = AppUtils.formatSpeed(unit, AppUtils.computeSpeed(summary.sumW, summary.sumU), true);
				result.add(AppUtils.localize("CalendarAverageSpeed"), text);

				if (summary.maxSpeed > 0)
				{
					text = AppUtils.formatSpeed(unit, summary.maxSpeed, true);
					result.add(AppUtils.localize("fastestSpeedLabel"), text);
				}
			}
			else
			{
				text = AppUtils.formatPace(unit, AppUtils.computePace(summary.sumW, summary.sumU), true);
				result.add(AppUtils.localize("CalendarAveragePace"), text);

				// For pace the fastest value is taken from minSpeed, and it is shown only when
				// positive.
				if (summary.minSpeed > 0)
				{
					text = AppUtils.formatPace(unit, summary.minSpeed, true);
					result.add(AppUtils.localize("fastestPaceLabel"), text);
				}
			}

			if (summary.sumI > 0)
			{
				text = AppUtils.formatSteps(summary.sumI, true);
				result.add(AppUtils.localize("stepsLabel"), text);
			}
			if (summary.maxJ > 0)
			{
				text = AppUtils.formatStepCadence(summary.maxJ, true);
				result.add(AppUtils.localize("maxStepCadenceLabel"), text);
			}
			if (summary.sumI > 0 && summary.sumK > 0)
			{
				// Average step cadence is derived from total steps and sumK and is skipped if it
				// works out to zero.
				int avgSPM = AppUtils.stepsPerMinute(summary.sumI, summary.sumK);
				if (avgSPM > 0)
				{
					text = AppUtils.formatStepCadence(avgSPM, true);
					result.add(AppUtils.localize("avgStepCadenceLabel"), text);
				}
			}

			if (summary.sumD > 0 || summary.maxE > 0)
			{
				// The int cast truncates, so sumC 14550 over sumD 100 gives 145; with sumD 0 the
				// average shows as 0 beside a positive maximum.
				int avgHR = (summary.sumD > 0) ? ((int)(summary.sumC / summary.sumD)) : 0;
				text = AppUtils.formatHeartRate(summary.maxE, true);
				result.add(AppUtils.localize("maxHeartRateLabel"), text);
				text = AppUtils.formatHeartRate(avgHR, true);
				result.add(AppUtils.localize("avgHeartRateLabel"), text);
			}

			if (summary.sumG > 0 || summary.maxH > 0)
			{
				// Cycle cadence follows the same sum-over-count pattern as heart rate.
				int avgRPM = (summary.sumG > 0) ? ((int)(summary.sumF / summary.sumG)) : 0;
				text = AppUtils.formatCadence(summary.maxH, true);
				result.add(AppUtils.localize("maxCycleCadenceLabel"), text);
				text = AppUtils.formatCadence(avgRPM, true);
				result.add(AppUtils.localize("avgCycleCadenceLabel"), text);
			}

			if (summary.sumN > 0 || summary.maxR > 0)
			{
				int avgPower = (summary.sumN > 0) ? ((int)(summary.sumL / summary.sumN)) : 0;
				text = AppUtils.formatPower(summary.maxR, true);
				result.add(AppUtils.localize("maxPowerLabel"), text);
				text = AppUtils.formatPower(avgPower, true);
				result.add(AppUtils.localize("avgPowerLabel"), text);

				if (summary.sumQ > 0)
				{
					// Power balance is sumP divided by sumQ, passed through Math.round and cast to
					// int.
					int allPower = (int)(Math.round(summary.sumP / summary.sumQ));
					text = AppUtils.formatPowerBalance(allPower, true);
					result.add(AppUtils.localize("avgPowerBalanceLabel"), text);
				}

				if (summary.sumS > 0)
				{
					text = AppUtils.formatPower(summary.sumS, true);
					result.add(AppUtils.localize("powerOutputLabel"), text);
				}

				if (summary.sumO > 0)
				{
					// Adjusted power is the fourth root of sumM over sumO, rounded; for example, a
					// quotient of 1.6e9 gives 200.
					int adjPower = (int)(Math.round(Math.pow(summary.sumM / summary.sumO, 0.25)));
					text = AppUtils.formatPower(adjPower, true);
					result.add(AppUtils.localize("adjustedPowerLabel"), text);

					// Variability compares adjusted with average power and is listed only when
					// isValidPowerVariability accepts it.
					double variability = AppUtils.computeRatio(adjPower, avgPower);
					if (AppUtils.isValidPowerVariability(variability))
					{
						text = AppUtils.formatPowerVariability(variability);
						result.add(AppUtils.localize("powerVariabilityLabel"), text);
					}
				}

				if (AppUtils.isValidPower(summary.maxT))
				{
					text = AppUtils.formatPower(summary.maxT, true);
					// Peak power rows carry a duration suffix; only the first has a label, and the
					// longer windows follow with a null label.
					result.add(AppUtils.localize("peakPowerLabel"), text.concat(" (0:20)"));
				}

				if (AppUtils.isValidPower(summary.maxU))
					result.add(null, AppUtils.formatPower(summary.maxU, true).concat(" (1:00)"));

				if (AppUtils.isValidPower(summary.maxV))
					result.add(null, AppUtils.formatPower(summary.maxV, true).concat(" (5:00)"));

				if (AppUtils.isValidPower(summary.maxW))
					result.add(null, AppUtils.formatPower(summary.maxW, true).concat(" (10:00)"));

				if (AppUtils.isValidPower(summary.maxX))
					result.add(null, AppUtils.formatPower(summary.maxX, true).concat(" (20:00)"));

				if (AppUtils.isValidPower(summary.maxY))
					result.add(null, AppUtils.formatPower(summary.maxY, true).concat(" (1:00:00)"));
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
