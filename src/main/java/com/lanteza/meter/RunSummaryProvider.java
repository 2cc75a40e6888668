/*
 * Lists competitor rows and builds a label and value summary for each one. loadRows creates the
 * CompetitorList that the other methods read through rows. bindItem opens a competitor's run
 * history, tooltipAt gives a row title, and getRowAt turns a row's running sums into formatted
 * totals, averages and peaks. The previous lap's activity decides the units and whether speed or
 * pace is shown, and without it the summary is empty.
 */
package com.lanteza.meter;

import android.content.Context;

final class RunSummaryProvider extends MeterPane {

    RunSummaryProvider(Context ctx) {
        super(ctx);
    }

    @Override
    void loadRows() {
        // Replaces the whole list, and bindItem, tooltipAt and getRowAt all read this field.
        rows = new CompetitorList();
    }

    @Override
    void bindItem(int item, int renderKind, TableCell cell) {
        final Context ctx = getContext();
        // Nothing is launched while the pane has no context or no rows loaded.
        if (ctx == null) return;

        final MeterRowList toolbarData = rows;
        if (toolbarData == null) return;

        // The row is found by the same two-index lookup that getRowAt uses, and its level is
        // passed on as the competitor ID.
        final MeterRowList.MeterRow meterRow = toolbarData.findRow(item, renderKind);
        final RunHistoryCompetitorActivity.RunHistoryCompetitorIntentBuilder completion = new RunHistoryCompetitorActivity.RunHistoryCompetitorIntentBuilder();
        completion.setCompetitorID(meterRow.level);
        completion.launch(ctx);
    }

    @Override
    String tooltipAt(int pos) {
        final MeterRowList toolbar = rows;
        // pos indexes the flat rows list directly, not through the section and row lookup.
        return toolbar.rows.get(pos).getTitle();
    }

    @Override
    StringPairList getRowAt(int section, int row) {
        MeterRowList.MeterRow meterRow = rows.findRow(section, row);

        StringPairList summaries = new StringPairList();

        // The previous lap supplies the distance unit and the speed or pace choice, and when it is
        // null no pairs are added.
        final Activity2 act = meterRow.getPreviousLap();
        if (act != null) {
            final boolean isSpeed = act.isSpeedBased();
            final DistanceUnit2 runLapDist = act.getDistanceUnit();

            // Energy totals and averages are added only when summed energy is positive.
            boolean hasEnergy = meterRow.sumB > 0.0;

            // sumZ is the item count shown here, and every average below divides by it.
            String countFormat = AppUtils.format("%d", meterRow.sumZ);
            summaries.add(AppUtils.localize("CalendarCount"), countFormat);

			String distance = AppUtils.formatDistance(runLapDist, meterRow.sumW, false, true, true);
			summaries.add(AppUtils.localize("distanceLabel"), distance);

			String time = TimeFormat.formatDuration(meterRow.sumU, true);
			summaries.add(act.getTypeString("%sTimeLower"), time);

			String ascent = AppUtils.formatElevation(runLapDist, meterRow.sumZ2, true, true);
			summaries.add(AppUtils.localize("ascentLabel"), ascent);

			String descent = AppUtils.formatElevation(runLapDist, meterRow.sumA, true, true);
			summaries.add(AppUtils.localize("descentLabel"), descent);

            if (hasEnergy) {
                // useCalories picks the title key, and its negation is the flag passed to
                // formatEnergy.
                String caloriesTitle = AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel";
                String caloriesFormat = AppUtils.formatEnergy(meterRow.sumB, !AppUtils.useCalories);
                summaries.add(AppUtils.localize(caloriesTitle), caloriesFormat);
            }

			// Each average is a total divided by the count, so sumW of 15000 over sumZ of 3 shows
			// 5000 in the lap's distance unit.
			String averageDistance = AppUtils.formatDistance(runLapDist, (meterRow.sumW / meterRow.sumZ), false, true,false);
			summaries.add(AppUtils.localize("CalendarAverageDistance"), averageDistance);

			String averageTime = TimeFormat.formatDuration(meterRow.sumU / meterRow.sumZ, true);
			summaries.add(act.getTypeString("Average%sTimeLower"), averageTime);

			String averageAscent = AppUtils.formatElevation(runLapDist, (meterRow.sumZ2 / meterRow.sumZ), true, false);
			summaries.add(AppUtils.localize("CalendarAverageAscent"), averageAscent);

			String averageDescent = AppUtils.formatElevation(runLapDist, (meterRow.sumA / meterRow.sumZ), true, false);
			summaries.add(AppUtils.localize("CalendarAverageDescent"), averageDescent);

            if(hasEnergy) {
                String averageCaloriesTitle = AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn";
                String averageCalories = AppUtils.formatEnergy((meterRow.sumB / meterRow.sumZ), !AppUtils.useCalories);
                summaries.add(AppUtils.localize(averageCaloriesTitle), averageCalories);
            }

            // Speed-based activities show speed and non-speed ones show pace, and each block adds
            // its fastest value only when that value is positive.
            if (isSpeed) {
                String fastestLabel = "fastestSpeedLabel";

				// Average speed comes from total distance and total time, not from averaging
				// per-item speeds.
				String speed = AppUtils.formatSpeed(runLapDist, AppUtils.computeSpeed(meterRow.sumW, meterRow.sumU), true);
				summaries.add(AppUtils.localize("CalendarAverageSpeed"), speed);

				if (meterRow.maxSpeed > 0.0) {
					String maxSpeed = AppUtils.formatSpeed(runLapDist, meterRow.maxSpeed, true);
					summaries.add(AppUtils.localize(fastestLabel), maxSpeed);
				}
            } else {
                String averageTitle = "CalendarAveragePace";
                String fastestLabel = "fastestPaceLabel";

				String pace = AppUtils.formatPace(runLapDist, AppUtils.computePace(meterRow.sumW, meterRow.sumU), true);
				summaries.add(AppUtils.localize(averageTitle), pace);

				if (meterRow.minSpeed > 0.0) {
					// For pace, minSpeed is the value formatted as the fastest pace.
					String minPace = AppUtils.formatPace(runLapDist, meterRow.minSpeed, true);
					summaries.add(AppUtils.localize(fastestLabel), minPace);
				}
            }

            if (meterRow.sumI > 0) {
                String steps = AppUtils.formatSteps(meterRow.sumI, true);
                summaries.add(AppUtils.localize("stepsLabel"), steps);
            }

            if (meterRow.maxJ > 0) {
                String maxSeepTitle = "maxStepCadenceLabel";

				String cadence = AppUtils.formatCadence(meterRow.maxJ, true);
				summaries.add(AppUtils.localize(maxSeepTitle), cadence);
            }

			// Average step cadence needs both steps and their time span to be positive, and is
			// shown only if the result is above zero.
			if (meterRow.sumI > 0 && meterRow.sumK > 0.0) {
				int avgStepsPerMinute = AppUtils.stepsPerMinute(meterRow.sumI, meterRow.sumK);
				if (avgStepsPerMinute > 0) {
					String avgCadence = AppUtils.formatCadence(avgStepsPerMinute, true);
					summaries.add(AppUtils.localize("avgStepCadenceLabel"), avgCadence);
				}
			}

            // The block appears when either samples or a maximum exist, and the average stays 0
            // when there are no samples; sumC 14400 over sumD 100 gives 144.
            if (meterRow.sumD > 0.0 || meterRow.maxE > 0) {
                double hrSamples = meterRow.sumD;
                int avgHrValue = 0;
                if (hrSamples > 0.0) {
                    avgHrValue = (int) (meterRow.sumC / hrSamples);
                }

                String maxHeartRate = AppUtils.formatHeartRate(meterRow.maxE, true);
                String avgHeartRate = AppUtils.formatHeartRate(avgHrValue, true);

                summaries.add(AppUtils.localize("maxHeartRateLabel"), maxHeartRate);
                summaries.add(AppUtils.localize("avgHeartRateLabel"), avgHeartRate);
            }

            // Same pattern as heart rate: sumF over sumG is truncated to an int, and 0 is used
            // when no cadence time was summed.
            if (meterRow.sumG > 0.0 || meterRow.maxH > 0) {
                double cadenceTime = meterRow.sumG;
                int avgValue = 0;
                if (cadenceTime > 0.0) {
                    avgValue = (int) (meterRow.sumF / cadenceTime);
                }

                String maxCycle = "maxCycleCadenceLabel";
                String avgCycle = "avgCycleCadenceLabel";

				String maxCadence = AppUtils.formatCadence(meterRow.maxH, true);
				summaries.add(AppUtils.localize(maxCycle), maxCadence);

				String avgCadence = AppUtils.formatCadence(avgValue, true);
				summaries.add(AppUtils.localize(avgCycle), avgCadence);
            }

            if (meterRow.sumN > 0.0 || meterRow.maxR > 0) {
                // Average power truncates sumL over sumN, so 60000 over 300 gives 200, and it is 0
                // when sumN is 0.
                int avgPower = meterRow.sumN > 0.0 ? (int) (meterRow.sumL / meterRow.sumN) : 0;

				String maxPower = AppUtils.formatPower(meterRow.maxR, true);
				summaries.add(AppUtils.localize("maxPowerLabel"), maxPower);

				String avgPowerStr = AppUtils.formatPower(avgPower, true);
				summaries.add(AppUtils.localize("avgPowerLabel"), avgPowerStr);

                if (meterRow.sumQ > 0.0) {
					// Balance is rounded rather than truncated.
					int avgPB = (int) Math.round(meterRow.sumP / meterRow.sumQ);
					String balance = AppUtils.formatPowerBalance(avgPB, true);
					summaries.add(AppUtils.localize("avgPowerBalanceLabel"), balance);
                }

                if (meterRow.sumS > 0.0) {
					String output = AppUtils.formatPower(meterRow.sumS, true);
					summaries.add(AppUtils.localize("powerOutputLabel"), output);
                }

                if (meterRow.sumO > 0.0) {
					// Adjusted power is the fourth root of sumM over sumO, so a ratio of 1.6e9
					// gives 200.
					int adjusted = (int) Math.round(Math.pow(meterRow.sumM / meterRow.sumO, 0.25));

					String adjustedPower = AppUtils.formatPower(adjusted, true);
					summaries.add(AppUtils.localize("adjustedPowerLabel"), adjustedPower);

					// Variability is adjusted over average power, and the row is added only when
					// the check accepts the ratio.
					double variability = AppUtils.computeRatio(adjusted, avgPower);
					if (AppUtils.isValidPowerVariability(variability)) {
						String variabilityFormat = AppUtils.formatPowerVariability(variability);
						summaries.add(AppUtils.localize("powerVariabilityLabel"), variabilityFormat);
					}
                }

                if (AppUtils.isPositive(meterRow.maxT)) {
					String format = AppUtils.formatPower(meterRow.maxT, true);
					// Only the first peak-power entry carries a title; the longer windows pass a
					// null label and are told apart by their duration suffix.
					summaries.add(AppUtils.localize("peakPowerLabel"), format.concat(" (0:20)"));
                }

                if (AppUtils.isPositive(meterRow.maxU)) {
					String format = AppUtils.formatPower(meterRow.maxU, true);
					summaries.add(null, format.concat(" (1:00)"));
                }

                if (AppUtils.isPositive(meterRow.maxV)) {
					String format = AppUtils.formatPower(meterRow.maxV, true);
					summaries.add(null, format.concat(" (5:00)"));
                }

                if (AppUtils.isPositive(meterRow.maxW)) {
					String format = AppUtils.formatPower(meterRow.maxW, true);
					summaries.add(null, format.concat(" (10:00)"));
                }

                if (AppUtils.isPositive(meterRow.maxX)) {
					String format = AppUtils.formatPower(meterRow.maxX, true);
					summaries.add(null, format.concat(" (20:00)"));
                }

                if (AppUtils.isPositive(meterRow.maxY)) {
					String format = AppUtils.formatPower(meterRow.maxY, true);
					summaries.add(null, format.concat(" (1:00:00)"));
                }
            }
        }

        return summaries;
    }

}
