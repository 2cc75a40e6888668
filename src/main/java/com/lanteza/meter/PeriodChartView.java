/*
 * Shows workout totals grouped into sections by year, month or week, built by ItemListBuilder for
 * the chosen period when loadRows runs. getRowAt turns one aggregated row into label/value pairs:
 * totals, per-workout averages, speed or pace, steps, heart rate, cadence and power figures, each
 * added only when its data is present. tooltipAt titles a section from its first row, and bindItem
 * uses that same first row and title to open a calendar-span summary for the section's activity.
 * Every method reads the inherited rows field, so loadRows must have run first.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Annual, monthly, and weekly workout summary view
 */
final class PeriodChartView extends MeterPane {

	/**
	 * Creates an annual, monthly, or weekly workout summary view
	 * @param parentContext {@see Context}
	 * @param period Period: year, month, or week 
	 */
	PeriodChartView(Context parentContext, Period period) {
		super(parentContext);
		mRange = period;
	}

	/**
	 * Handles a row click. If the section's first row has an activity, then 
	 * execution continues to a workout summary activity.
	 * @param sectionPos Zero-based section position at which the click occurred
	 * @param indexPos Zero-based index position at which the click occurred 
	 * @param tappedCell {@see TableCell}
	 */
	@Override
	void bindItem(int sectionPos, int indexPos, TableCell tappedCell) {
		// Whichever row in the section is tapped, the section's first row (index 0) supplies the
		// activity, date and calendar for the launched summary.
		final Context parentContext = getContext();
		if (parentContext != null && rows != null) {
			final MeterRowList.MeterRow row = rows.findRow(sectionPos, 0);
			final Activity2 distinctType = row.getNextLap();
			if (distinctType != null) {
				final String summaryTitle = AppUtils.format("%s, %s", distinctType.getNameOrDefault(), 
						tooltipAt(sectionPos));
				final RunHistoryCalendarSpanActivity.RunHistoryCalendarSpanIntentBuilder builder =
					new RunHistoryCalendarSpanActivity.RunHistoryCalendarSpanIntentBuilder();
				builder.setSpan(mRange);
				builder.setDate(row.getEndPoint());
				builder.setDateComponents(row.getCalendar());
				builder.setSummaryActivityID(distinctType.getActivityId());
				builder.setSpanTitle(summaryTitle);
				builder.launch(parentContext);
			}
		}
	}

	/**
	 * Gets the title of a row section
	 * @param sectionPos Zero-based section position
	 * @return Title of the specified section position
	 */
	@Override
	String tooltipAt(int sectionPos) {
		String title = null;
		// Period.All has no per-section title, so null is returned; weeks wrap the row text in a
		// localized "week of" format and other periods use the text unchanged.
		if (mRange != Period.All) {
			final MeterRowList.MeterRow firstRow = rows.findRow(sectionPos, 0);
			if (firstRow != null)
				title = mRange == Period.Weeks? AppUtils.format(AppUtils.localize("CalendarWeekOfFmt"), firstRow.text): firstRow.text;
		}
		
		return title;
	}

	/**
	 * Gets the row content at a specified row location
	 * @param sectionPos Zero-based section position
	 * @param indexPos Zero-based index position in a section
	 * @return String pairs for the row 
	 */
	@Override
	StringPairList getRowAt(int sectionPos, int indexPos) {
		// The returned list is empty when either activity from the row is null.
		final MeterRowList.MeterRow row = rows.findRow(sectionPos, indexPos); 

		final StringPairList values = new StringPairList();
		
		final Activity2 firstType = row.getPreviousLap(), distinctType = row.getNextLap();
		if (firstType != null && distinctType != null) {
			final boolean isChartPace = firstType.isSpeedBased();
			final DistanceUnit2 distUnits = firstType.getDistanceUnit();
			// Stays 0 unless power time was recorded, and is reused both for the displayed average
			// and for the variability index.
			int averagePower = 0;
			
			// Generate values
			final boolean hasCalories = row.sumB > 0.0;
			String value0 = distinctType.getNameOrDefault();
			values.add(AppUtils.localize("CalendarActivity"), value0);
			value0 = AppUtils.format("%d", row.sumZ);
			values.add(AppUtils.localize("CalendarCount"), value0);
			value0 = AppUtils.formatDistance(distUnits, row.sumW, false, true, true);
			values.add(AppUtils.localize("distanceLabel"), value0);
			value0 = TimeFormat.formatDuration(row.sumU, true);
			values.add(distinctType.getTypeString("%sTimeLower"), value0);
			value0 = AppUtils.formatElevation(distUnits, row.sumZ2, true, true);
			values.add(AppUtils.localize("ascentLabel"), value0);
			value0 = AppUtils.formatElevation(distUnits, row.sumA, true, true);
			values.add(AppUtils.localize("descentLabel"), value0);
			if (hasCalories) {
				value0 = AppUtils.formatEnergy(row.sumB, !AppUtils.useCalories);
				values.add(AppUtils.localize(AppUtils.useCalories? "caloriesLabel": "energyBurnLabel"), value0);
			}
			// Averages divide each total by sumZ, the workout count shown above: for example, a 42
			// km total over 3 workouts gives a 14 km average.
			value0 = AppUtils.formatDistance(distUnits, row.sumW / row.sumZ, false, true, false);
			values.add(AppUtils.localize("CalendarAverageDistance"), value0);
			value0 = TimeFormat.formatDuration(row.sumU / row.sumZ, true);
			values.add(distinctType.getTypeString("Average%sTimeLower"), value0);
			value0 = AppUtils.formatElevation(distUnits, row.sumZ2 / row.sumZ, true, false);
			values.add(AppUtils.localize("CalendarAverageAscent"), value0);
			value0 = AppUtils.formatElevation(distUnits, row.sumA / row.sumZ, true, false);
			values.add(AppUtils.localize("CalendarAverageDescent"), value0);
			if (hasCalories) {
				value0 = AppUtils.formatEnergy(row.sumB / row.sumZ, !AppUtils.useCalories);
				values.add(AppUtils.localize(AppUtils.useCalories? "CalendarAverageCalories": "CalendarAverageEnergyBurn"), value0);
			}
			// The first activity type decides between speed and pace; for pace the "fastest" value
			// comes from minSpeed, and it is shown only when positive.
			if (isChartPace) {
				value0 = AppUtils.formatSpeed(distUnits, AppUtils.computeSpeed(row.sumW, row.sumU), true);
				values.add(AppUtils.localize("CalendarAverageSpeed"), value0);
				final double fastestSpeed = row.maxSpeed;
				if (fastestSpeed > 0.0) {
					value0 = AppUtils.formatSpeed(distUnits, fastestSpeed, true);
					values.add(AppUtils.localize("fastestSpeedLabel"), value0);
				}
			}
			else {
				value0 = AppUtils.formatPace(distUnits, AppUtils.computePace(row.sumW, row.sumU), true);
				values.add(AppUtils.localize("CalendarAveragePace"), value0);
				final double fastestPace = row.minSpeed;
				if (fastestPace > 0.0) {
					value0 = AppUtils.formatPace(distUnits, fastestPace, true);
					values.add(AppUtils.localize("fastestPaceLabel"), value0);
				}
			}
			if (row.sumI > 0)
				values.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(row.sumI, true));
			if (row.maxJ > 0)
				values.add(AppUtils.localize("maxStepCadenceLabel"), AppUtils.formatStepCadence(row.maxJ, true));
			// Average cadence is derived from the total steps and the time over which steps were
			// counted, and is shown only when both totals and the resulting cadence are positive.
			final int steps = row.sumI;
			if (steps > 0) {
				final double stepTime = row.sumK;
				if (stepTime > 0.0) {
					final int stepCadence = AppUtils.stepsPerMinute(steps, stepTime);
					if (stepCadence > 0)
						values.add(AppUtils.localize("avgStepCadenceLabel"), AppUtils.formatStepCadence(stepCadence, true));
				}
			}
			// The heart-rate, cycle-cadence and power averages are time-weighted: a sum divided by
			// the seconds it covers, e.g. sumC 42000 over sumD 300 gives 140. A block appears when
			// either its time or its maximum is positive, showing an average of 0 if only the
			// maximum exists.
			final double heartRateTime = row.sumD;
			if (heartRateTime > 0.0 || row.maxE > 0) {
				final int averageHeartRate = heartRateTime > 0.0? (int)(row.sumC / heartRateTime): 0;
				values.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(row.maxE, true));
				values.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(averageHeartRate, true));
			}
			final double cycleCadenceTime = row.sumG;
			if (cycleCadenceTime > 0.0 || row.maxH > 0) {
				final int averageCycleCadence = cycleCadenceTime > 0.0? (int)(row.sumF / cycleCadenceTime): 0;
				values.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCadence(row.maxH, true));
				values.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCadence(averageCycleCadence, true));
			}
			final double powerTime = row.sumN;
			if (powerTime > 0.0 || row.maxR > 0) {
				if (powerTime > 0.0)
					averagePower = (int)(row.sumL / powerTime);

				values.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(row.maxR, true));
				values.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(averagePower, true));
				// Balance is the ratio of sumP to sumQ, rounded to the nearest whole number.
				if (row.sumQ > 0.0)
					values.add(AppUtils.localize("avgPowerBalanceLabel"), 
							AppUtils.formatPowerBalance((int)Math.round(row.sumP / row.sumQ), true));
				if (row.sumS > 0.0)
					values.add(AppUtils.localize("powerOutputLabel"), AppUtils.formatPower(row.sumS, true));
				final double adjustedPowerTime = row.sumO;
				// Adjusted power is the fourth root of sumM divided by sumO: a mean fourth power
				// of 1.6e9 gives 200. Variability compares it with averagePower and is shown only
				// if AppUtils accepts the index.
				if (adjustedPowerTime > 0.0) {
					// Fourth root of the mean fourth power
					final int adjustedPower = (int)Math.round(Math.pow(row.sumM / adjustedPowerTime, 0.25));
					values.add(AppUtils.localize("adjustedPowerLabel"), AppUtils.formatPower(adjustedPower, true));
					final double powerVariability = AppUtils.computeVariabilityIndex(adjustedPower, averagePower);
					if (AppUtils.isValidVariabilityIndex(powerVariability))
						values.add(AppUtils.localize("powerVariabilityLabel"), AppUtils.formatPowerVariability(powerVariability));
				}
				
				// Each peak-power entry is added only if valid; the first carries the label and
				// the rest pass a null label, so they list as continuation rows tagged with their
				// window length.
				if (AppUtils.isValidPower(row.maxT))
					values.add(AppUtils.localize("peakPowerLabel"), AppUtils.formatPower(row.maxT, true).concat(" (0:20)"));
				if (AppUtils.isValidPower(row.maxU))
					values.add(null, AppUtils.formatPower(row.maxU, true).concat(" (1:00)"));
				if (AppUtils.isValidPower(row.maxV))
					values.add(null, AppUtils.formatPower(row.maxV, true).concat(" (5:00)"));
				if (AppUtils.isValidPower(row.maxW))
					values.add(null, AppUtils.formatPower(row.maxW, true).concat(" (10:00)"));
				if (AppUtils.isValidPower(row.maxX))
					values.add(null, AppUtils.formatPower(row.maxX, true).concat(" (20:00)"));
				if (AppUtils.isValidPower(row.maxY))
					values.add(null, AppUtils.formatPower(row.maxY, true).concat(" (1:00:00)"));
			}
		}
		
		return values;
	}

	@Override
	void loadRows() {
		// Replaces the whole row set on each load, using the period chosen at construction.
		rows = new ItemListBuilder(mRange, false);
	}

	/* Private members */
	private final Period mRange;
}
