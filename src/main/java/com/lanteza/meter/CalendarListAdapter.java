/*
 * Builds the label/value lines shown for one entry of aggregated run summaries, and opens the
 * shoes screen when an entry is tapped. loadRows puts a RunSummaryLoader into the inherited rows
 * field. bindItem, getRowAt and tooltipAt all read entries from that field, so loadRows has to run
 * first. getRowAt turns a row's sums into totals and per-count averages, then adds either speed or
 * pace lines depending on the activity type. It adds heart rate, cycle cadence and power blocks
 * only when their sums or maxima are positive.
 */
package com.lanteza.meter;

import android.content.Context;

final class CalendarListAdapter extends MeterPane
{
    CalendarListAdapter(Context ctx)
    {
        super(ctx);
    }

    @Override
    void loadRows()
    {
        rows = new RunSummaryLoader();
    }

    @Override
    void bindItem(int groupId, int index, TableCell cell)
    {
        Context ctx = getContext();

        // Does nothing when the pane has no context or no rows are loaded yet, so no shoes screen
        // is launched.
        if (ctx == null || rows == null)
            return;

        MeterRowList.MeterRow row = rows.findRow(groupId, index);
        RunHistoryShoesActivity.ShoesArgs args = new RunHistoryShoesActivity.ShoesArgs();
        // The row's extra value is used as the shoes id passed to the launched screen.
        args.setShoesID(row.extra);
        args.launch(ctx);
    }

    @Override
    StringPairList getRowAt(int groupId, int index)
    {
        MeterRowList.MeterRow row = rows.findRow(groupId, index);
        StringPairList pairs = new StringPairList();
        // When the row has no activity type, none of the lines are added and an empty list is
        // returned.
        Activity2 type = row.getPreviousLap();

        if (type != null)
        {
            boolean speedBased = type.isSpeedBased();
            DistanceUnit2 distUnit = type.getDistanceUnit();
            // A single check controls both the total and the average energy lines.
            boolean hasEnergy = row.sumB > 0;

            // The total adds row.distance to sumW but is shown only when row.distance is positive.
            if (row.distance > 0)
                pairs.add(AppUtils.localize("CalendarTotalDistance"),
                    AppUtils.formatDistance(distUnit, row.distance + row.sumW, false, true, true));

            // sumZ is the count, and every average below divides a sum by it. For example, sumU
            // 5400 with sumZ 3 gives an average time of 1800.
            pairs.add(AppUtils.localize("CalendarCount"), AppUtils.format("%d", row.sumZ));
            pairs.add(AppUtils.localize("distanceLabel"), AppUtils.formatDistance(distUnit, row.sumW, false, true, true));
            pairs.add(type.getTypeString("%sTimeLower"), TimeFormat.formatDuration(row.sumU, true));
            pairs.add(AppUtils.localize("ascentLabel"), AppUtils.formatElevation(distUnit, row.sumZ2, true, true));
            pairs.add(AppUtils.localize("descentLabel"), AppUtils.formatElevation(distUnit, row.sumA, true, true));

            if (hasEnergy)
                pairs.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"),
                    AppUtils.formatEnergy(row.sumB, !AppUtils.useCalories));

            pairs.add(AppUtils.localize("CalendarAverageDistance"),
                AppUtils.formatDistance(distUnit, row.sumW / row.sumZ, false, true, false));
            pairs.add(type.getTypeString("Average%sTimeLower"),
                TimeFormat.formatDuration(row.sumU / row.sumZ, true));
            pairs.add(AppUtils.localize("CalendarAverageAscent"),
                AppUtils.formatElevation(distUnit, row.sumZ2 / row.sumZ, true, false));
            pairs.add(AppUtils.localize("CalendarAverageDescent"),
                AppUtils.formatElevation(distUnit, row.sumA / row.sumZ, true, false));

            if (hasEnergy)
                pairs.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"),
                    AppUtils.formatEnergy(row.sumB / row.sumZ, !AppUtils.useCalories));

            // Speed-based types show average speed plus maxSpeed. Other types show average pace
            // plus minSpeed as the fastest pace. Each of the two extremes is shown only when
            // positive.
            if (speedBased)
            {
                pairs.add(AppUtils.localize("CalendarAverageSpeed"),
                    AppUtils.formatSpeed(distUnit, AppUtils.computeSpeed(row.sumW, row.sumU), true));
                if (row.maxSpeed > 0)
                    pairs.add(AppUtils.localize("fastestSpeedLabel"),
                        AppUtils.formatSpeed(distUnit, row.maxSpeed, true));
            }
            else
            {
                pairs.add(AppUtils.localize("CalendarAveragePace"),
                    AppUtils.formatPace(distUnit, AppUtils.computePace(row.sumW, row.sumU), true));
                if (row.minSpeed > 0)
                    pairs.add(AppUtils.localize("fastestPaceLabel"),
                        AppUtils.formatPace(distUnit, row.minSpeed, true));
            }

            if (row.sumI > 0)
                pairs.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(row.sumI, true));

            if (row.maxJ > 0)
                pairs.add(AppUtils.localize("maxStepCadenceLabel"),
                    AppUtils.formatStepCadence(row.maxJ, true));

            // Average step cadence needs both steps and sumK to be positive, and it is dropped if
            // stepsPerMinute returns 0 or less.
            if (row.sumI > 0 && row.sumK > 0)
            {
                int cadenceVal = AppUtils.stepsPerMinute(row.sumI, row.sumK);
                if (cadenceVal > 0)
                    pairs.add(AppUtils.localize("avgStepCadenceLabel"),
                        AppUtils.formatStepCadence(cadenceVal, true));
            }

            // Both heart rate lines appear when either the sample count or the maximum is
            // positive. The average is sumC/sumD, or 0 when there are no samples. For example,
            // 43200 over 300 gives 144.
            if (row.sumD > 0 || row.maxE > 0)
            {
                int hrVal = row.sumD > 0 ? (int) (row.sumC / row.sumD) : 0;
                pairs.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(row.maxE, true));
                pairs.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(hrVal, true));
            }

            // Follows the same pattern as heart rate: sumF/sumG is the average cadence, or 0 when
            // sumG is 0.
            if (row.sumG > 0 || row.maxH > 0)
            {
                int cvCadence = row.sumG > 0 ? (int) (row.sumF / row.sumG) : 0;
                pairs.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCadence(row.maxH, true));
                pairs.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCadence(cvCadence, true));
            }

            // The power block appears when there are average-power samples or a positive maximum.
            // powerAvg falls back to 0 and is reused below for the variability ratio.
            if (row.sumN > 0 || row.maxR > 0)
            {
                int powerAvg = row.sumN > 0 ? (int) (row.sumL / row.sumN) : 0;

                pairs.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(row.maxR, true));
                pairs.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(powerAvg, true));

                if (row.sumQ > 0)
                {
                    // Balance is the rounded mean of sumP over sumQ, shown only when sumQ is
                    // positive.
                    int balance = (int) Math.round(row.sumP / row.sumQ);
                    pairs.add(AppUtils.localize("avgPowerBalanceLabel"),
                        AppUtils.formatPowerBalance(balance, true));
                }

                if (row.sumS > 0)
                    pairs.add(AppUtils.localize("powerOutputLabel"),
                        AppUtils.formatPower(row.sumS, true));

                if (row.sumO > 0)
                {
                    // Fourth root of the averaged fourth powers
                    int rms = (int) Math.round(Math.pow(row.sumM / row.sumO, 0.25));
                    pairs.add(AppUtils.localize("adjustedPowerLabel"),
                        AppUtils.formatPower(rms, true));

                    // Variability is the ratio of the fourth-root power to the average power, and
                    // it is listed only when isValidPowerVariability accepts it.
                    double variability = AppUtils.computeRatio(rms, powerAvg);
                    if (AppUtils.isValidPowerVariability(variability))
                        pairs.add(AppUtils.localize("powerVariabilityLabel"),
                            AppUtils.formatPowerVariability(variability));
                }

                // Peak powers for increasing windows follow. Only the first carries a label; the
                // rest use a null label so they read as continuation lines. Each is suffixed with
                // its window length and skipped when isValidPower rejects it.
                if (AppUtils.isValidPower(row.maxT))
                    pairs.add(AppUtils.localize("peakPowerLabel"),
                        AppUtils.formatPower(row.maxT, true).concat(" (0:20)"));

                if (AppUtils.isValidPower(row.maxU))
                    pairs.add(null, AppUtils.formatPower(row.maxU, true).concat(" (1:00)"));

                if (AppUtils.isValidPower(row.maxV))
                    pairs.add(null, AppUtils.formatPower(row.maxV, true).concat(" (5:00)"));

                if (AppUtils.isValidPower(row.maxW))
                    pairs.add(null, AppUtils.formatPower(row.maxW, true).concat(" (10:00)"));

                if (AppUtils.isValidPower(row.maxX))
                    pairs.add(null, AppUtils.formatPower(row.maxX, true).concat(" (20:00)"));

                if (AppUtils.isValidPower(row.maxY))
                    pairs.add(null, AppUtils.formatPower(row.maxY, true).concat(" (1:00:00)"));
            }
        }

        return pairs;
    }

    @Override
    String tooltipAt(int index)
    {
        // Unlike the other lookups, this reads the loaded list directly by a flat index instead of
        // by group and index.
        return rows.rows.get(index).getNote();
    }
}
