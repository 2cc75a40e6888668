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

        // No host context or no loaded rows means there is nothing to open.
        if (ctx == null || rows == null)
            return;

        MeterRowList.MeterRow row = rows.findRow(groupId, index);
        RunHistoryShoesActivity.ShoesArgs args = new RunHistoryShoesActivity.ShoesArgs();
        args.setShoesID(row.extra);
        args.launch(ctx);
    }

    @Override
    StringPairList getRowAt(int groupId, int index)
    {
        MeterRowList.MeterRow row = rows.findRow(groupId, index);
        StringPairList pairs = new StringPairList();
        Activity2 type = row.getPreviousLap();

        if (type != null)
        {
            boolean speedBased = type.isSpeedBased();
            DistanceUnit2 distUnit = type.getDistanceUnit();
            boolean hasEnergy = row.totalEnergy > 0;

            // This total adds row.ratio to the distance and is shown only when ratio is positive.
            if (row.ratio > 0)
                pairs.add(AppUtils.localize("CalendarTotalDistance"),
                    AppUtils.formatDistance(distUnit, row.ratio + row.totalDistance, false, true, true));

            pairs.add(AppUtils.localize("CalendarCount"), AppUtils.format("%d", row.count));
            pairs.add(AppUtils.localize("distanceLabel"), AppUtils.formatDistance(distUnit, row.totalDistance, false, true, true));
            pairs.add(type.getTypeString("%sTimeLower"), TimeFormat.formatDuration(row.totalTime, true));
            pairs.add(AppUtils.localize("ascentLabel"), AppUtils.formatElevation(distUnit, row.totalAscent, true, true));
            pairs.add(AppUtils.localize("descentLabel"), AppUtils.formatElevation(distUnit, row.totalDescent, true, true));

            if (hasEnergy)
                pairs.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"),
                    AppUtils.formatEnergy(row.totalEnergy, !AppUtils.useCalories));

            // Averages divide by row.count with no zero check, so a row needs a count of at least
            // 1.
            pairs.add(AppUtils.localize("CalendarAverageDistance"),
                AppUtils.formatDistance(distUnit, row.totalDistance / row.count, false, true, false));
            pairs.add(type.getTypeString("Average%sTimeLower"),
                TimeFormat.formatDuration(row.totalTime / row.count, true));
            pairs.add(AppUtils.localize("CalendarAverageAscent"),
                AppUtils.formatElevation(distUnit, row.totalAscent / row.count, true, false));
            pairs.add(AppUtils.localize("CalendarAverageDescent"),
                AppUtils.formatElevation(distUnit, row.totalDescent / row.count, true, false));

            if (hasEnergy)
                pairs.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"),
                    AppUtils.formatEnergy(row.totalEnergy / row.count, !AppUtils.useCalories));

            if (speedBased)
            {
                pairs.add(AppUtils.localize("CalendarAverageSpeed"),
                    AppUtils.formatSpeed(distUnit, AppUtils.computeSpeed(row.totalDistance, row.totalTime), true));
                if (row.maxSpeed > 0)
                    pairs.add(AppUtils.localize("fastestSpeedLabel"),
                        AppUtils.formatSpeed(distUnit, row.maxSpeed, true));
            }
            else
            {
                pairs.add(AppUtils.localize("CalendarAveragePace"),
                    AppUtils.formatPace(distUnit, AppUtils.computePace(row.totalDistance, row.totalTime), true));
                if (row.minSpeed > 0)
                    pairs.add(AppUtils.localize("fastestPaceLabel"),
                        AppUtils.formatPace(distUnit, row.minSpeed, true));
            }

            if (row.totalSteps > 0)
                pairs.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(row.totalSteps, true));

            if (row.maxStepCadence > 0)
                pairs.add(AppUtils.localize("maxStepCadenceLabel"),
                    AppUtils.formatStepCadence(row.maxStepCadence, true));

            if (row.totalSteps > 0 && row.stepTime > 0)
            {
                int cadenceVal = AppUtils.computeCadence(row.totalSteps, row.stepTime);
                if (cadenceVal > 0)
                    pairs.add(AppUtils.localize("avgStepCadenceLabel"),
                        AppUtils.formatStepCadence(cadenceVal, true));
            }

            if (row.heartRateTime > 0 || row.maxHeartRate > 0)
            {
                // Average heart rate is sum over time; it shows 0 when only a maximum was
                // recorded.
                int hrVal = row.heartRateTime > 0 ? (int) (row.heartRateSum / row.heartRateTime) : 0;
                pairs.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(row.maxHeartRate, true));
                pairs.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(hrVal, true));
            }

            if (row.cycleCadenceTime > 0 || row.maxCycleCadence > 0)
            {
                // Same averaging as heart rate: with sum 9000 over time 100 it shows 90.
                int cvCadence = row.cycleCadenceTime > 0 ? (int) (row.cycleCadenceSum / row.cycleCadenceTime) : 0;
                pairs.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCadence(row.maxCycleCadence, true));
                pairs.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCadence(cvCadence, true));
            }

            if (row.powerTime > 0 || row.maxPower > 0)
            {
                int powerAvg = row.powerTime > 0 ? (int) (row.powerSum / row.powerTime) : 0;

                pairs.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(row.maxPower, true));
                pairs.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(powerAvg, true));

                if (row.powerBalanceTime > 0)
                {
                    // Balance is rounded, while the other averages are truncated by the int cast.
                    int balance = (int) Math.round(row.powerBalanceSum / row.powerBalanceTime);
                    pairs.add(AppUtils.localize("avgPowerBalanceLabel"),
                        AppUtils.formatPowerBalance(balance, true));
                }

                if (row.powerOutput > 0)
                    pairs.add(AppUtils.localize("powerOutputLabel"),
                        AppUtils.formatPower(row.powerOutput, true));

                if (row.adjustedPowerTime > 0)
                {
                    // Fourth root of the averaged fourth powers
                    int rms = (int) Math.round(Math.pow(row.adjustedPowerSum / row.adjustedPowerTime, 0.25));
                    pairs.add(AppUtils.localize("adjustedPowerLabel"),
                        AppUtils.formatPower(rms, true));

                    double variability = AppUtils.computeRatio(rms, powerAvg);
                    if (AppUtils.isValidPowerVariability(variability))
                        pairs.add(AppUtils.localize("powerVariabilityLabel"),
                            AppUtils.formatPowerVariability(variability));
                }

                if (AppUtils.isValidPower(row.peakPower20s))
                    pairs.add(AppUtils.localize("peakPowerLabel"),
                        AppUtils.formatPower(row.peakPower20s, true).concat(" (0:20)"));

                // Later peak rows pass a null label, so they appear under the first peak power
                // label.
                if (AppUtils.isValidPower(row.peakPower1m))
                    pairs.add(null, AppUtils.formatPower(row.peakPower1m, true).concat(" (1:00)"));

                if (AppUtils.isValidPower(row.peakPower5m))
                    pairs.add(null, AppUtils.formatPower(row.peakPower5m, true).concat(" (5:00)"));

                if (AppUtils.isValidPower(row.peakPower10m))
                    pairs.add(null, AppUtils.formatPower(row.peakPower10m, true).concat(" (10:00)"));

                if (AppUtils.isValidPower(row.peakPower20m))
                    pairs.add(null, AppUtils.formatPower(row.peakPower20m, true).concat(" (20:00)"));

                if (AppUtils.isValidPower(row.peakPower1h))
                    pairs.add(null, AppUtils.formatPower(row.peakPower1h, true).concat(" (1:00:00)"));
            }
        }

        return pairs;
    }

    @Override
    String tooltipAt(int index)
    {
        return rows.rows.get(index).getNote();
    }
}
