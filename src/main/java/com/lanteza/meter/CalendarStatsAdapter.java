/*
 * Supplies calendar statistics for a MeterPane. loadRows creates the row list; getRowAt turns one
 * aggregated row of sums and maxima into localized label/value pairs; tooltipAt returns a row's
 * title; bindItem opens the bike history screen for a tapped row. Every lookup goes through
 * rows.findRow. In getRowAt, count, distance, time, ascent, descent, their averages and the
 * average speed or pace are added for every row with an activity type; the other lines appear only
 * when their sums or maxima are positive.
 */
package com.lanteza.meter;

import android.content.Context;

final class CalendarStatsAdapter extends MeterPane
{
    @Override
    void loadRows()
    {
        // Replaces any previous list with a new, empty one.
        rows = new RunItemList();
    }

    CalendarStatsAdapter(Context ctx)
    {
        super(ctx);
    }

    //region Operations

    @Override
    String tooltipAt(int itemIndex)
    {
        // Looks up findRow(itemIndex, 0) and returns that row's title.
        return rows.findRow(itemIndex, 0).getTitle();
    }

    @Override
    StringPairList getRowAt(int year, int month)
    {
        MeterRowList.MeterRow row;
        StringPairList items;
        Activity2 activityType;
        boolean speedBased;
        DistanceUnit2 distanceUnit;
        double distance, totalEnergy;
        boolean hasEnergy;
        String valueText;
        int heartRate, averagePower;

        row = rows.findRow(year, month);

        items = new StringPairList();
        // A row with no activity type yields an empty list before any value is read. The type also
        // supplies the distance unit and decides whether speed or pace is shown.
        activityType = row.getPreviousLap();

        if(activityType == null)
            return items;

        speedBased = activityType.isSpeedBased();
        distanceUnit = activityType.getDistanceUnit();
        totalEnergy = row.sumB;
        hasEnergy = (totalEnergy > 0);

        distance = row.distance;

        if(distance > 0)
        {
            // The total distance line adds sumW to row.distance, whereas the plain distance line
            // below formats sumW alone. Both use the activity type's distance unit.
            valueText = AppUtils.formatDistance(distanceUnit, distance + row.sumW, false, true, true);
            items.add(AppUtils.localize("CalendarTotalDistance"), valueText);
        }

        // sumZ is shown as the activity count and is the divisor for every per-activity average
        // below. For example, sumW 42 with sumZ 3 is reported as an average distance of 14.
        valueText = AppUtils.format("%d", row.sumZ);
        items.add(AppUtils.localize("CalendarCount"), valueText);

            valueText = AppUtils.formatDistance(distanceUnit, row.sumW, false, true, true);
            items.add(AppUtils.localize("distanceLabel"), valueText);



        // sumU is the total duration. Its label comes from the activity type's getTypeString with
        // this pattern, so the wording differs by activity.
        valueText = TimeFormat.formatDuration(row.sumU, true);

        items.add(activityType.getTypeString("%sTimeLower"), valueText);




        valueText = AppUtils.formatElevation(distanceUnit, row.sumZ2, true, true);
        items.add(AppUtils.localize("ascentLabel"), valueText);

        valueText = AppUtils.formatElevation(distanceUnit, row.sumA, true, true);
        items.add(AppUtils.localize("descentLabel"), valueText);

        // hasEnergy was computed from sumB before totalEnergy is reused as scratch further down.
        // AppUtils.useCalories picks both the formatting flag and the label key.
        if(hasEnergy)
        {
            valueText = AppUtils.formatEnergy(totalEnergy, !AppUtils.useCalories);
            items.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), valueText);
        }


            valueText = AppUtils.formatDistance(distanceUnit, row.sumW / row.sumZ, false, true, false);
            items.add(AppUtils.localize("CalendarAverageDistance"), valueText);

        valueText = TimeFormat.formatDuration(row.sumU / row.sumZ, true);

        items.add(activityType.getTypeString("Average%sTimeLower"), valueText);


        valueText = AppUtils.formatElevation(distanceUnit, row.sumZ2 / row.sumZ, true, false);
        items.add(AppUtils.localize("CalendarAverageAscent"), valueText);

        valueText = AppUtils.formatElevation(distanceUnit, row.sumA / row.sumZ, true, false);
        items.add(AppUtils.localize("CalendarAverageDescent"), valueText);

        if(hasEnergy)
        {
            valueText = AppUtils.formatEnergy(totalEnergy / row.sumZ, !AppUtils.useCalories);
            items.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), valueText);
        }


        // Speed-based types show average speed and a fastest speed taken from maxSpeed. Other
        // types show average pace and a fastest pace built from minSpeed. Both averages come from
        // total distance sumW and total time sumU.
        if(speedBased)
        {
            valueText = AppUtils.formatSpeed(distanceUnit, AppUtils.computeSpeed(row.sumW, row.sumU), true);
            items.add(AppUtils.localize("CalendarAverageSpeed"), valueText);


            if(row.maxSpeed > 0)
            {
                valueText = AppUtils.formatSpeed(distanceUnit, row.maxSpeed, true);
                items.add(AppUtils.localize("fastestSpeedLabel"), valueText);
            }
        }

        else
        {
            valueText = AppUtils.formatPace(distanceUnit, AppUtils.computePace(row.sumW, row.sumU), true);
            items.add(AppUtils.localize("CalendarAveragePace"), valueText);

            if(row.minSpeed > 0)
            {
                valueText = AppUtils.formatPace(distanceUnit, row.minSpeed, true);
                items.add(AppUtils.localize("fastestPaceLabel"), valueText);
            }
        }

        if(row.sumI > 0)
        {
            valueText = AppUtils.formatSteps(row.sumI, true);
            items.add(AppUtils.localize("stepsLabel"), valueText);
        }

        if(row.maxJ > 0)
        {
            valueText = AppUtils.formatStepCadence(row.maxJ, true);
            items.add(AppUtils.localize("maxStepCadenceLabel"), valueText);
        }

        // Average step cadence needs both sumI and sumK to be positive. heartRate is only a
        // scratch int here, and the line is skipped when the result is zero.
        if(row.sumI > 0 && row.sumK > 0)
        {
            heartRate = AppUtils.stepsPerMinute(row.sumI, row.sumK);

            if(heartRate > 0)
            {
                valueText = AppUtils.formatStepCadence(heartRate, true);
                items.add(AppUtils.localize("avgStepCadenceLabel"), valueText);
            }
        }

        if(row.sumD > 0 || row.maxE > 0)
        {
            // Average heart rate is sumC divided by sumD, truncated to an int, or 0 when sumD is
            // 0. For example, 45000 over 300 gives 150. The max line comes from maxE and is added
            // even when maxE is 0, as long as sumD is positive.
            heartRate = (row.sumD > 0) ? (int) (row.sumC / row.sumD) : 0;

            valueText = AppUtils.formatHeartRate(row.maxE, true);
            items.add(AppUtils.localize("maxHeartRateLabel"), valueText);

            valueText = AppUtils.formatHeartRate(heartRate, true);
            items.add(AppUtils.localize("avgHeartRateLabel"), valueText);
        }

        if(row.sumG > 0 || row.maxH > 0)
        {
            // Cycling cadence follows the same pattern: the average is sumF/sumG truncated and the
            // max comes from maxH. heartRate again holds the average.
            heartRate = (row.sumG > 0) ? (int) (row.sumF / row.sumG) : 0;

            valueText = AppUtils.formatCadence(row.maxH, true);
            items.add(AppUtils.localize("maxCycleCadenceLabel"), valueText);

            valueText = AppUtils.formatCadence(heartRate, true);
            items.add(AppUtils.localize("avgCycleCadenceLabel"), valueText);
        }

        if(row.sumN > 0 || row.maxR > 0)
        {
            // Average power is sumL/sumN truncated, or 0 with no samples. It is kept in
            // averagePower because the adjusted-power ratio below needs it.
            averagePower = (row.sumN > 0) ? (int) (row.sumL / row.sumN) : 0;

            valueText = AppUtils.formatPower(row.maxR, true);
            items.add(AppUtils.localize("maxPowerLabel"), valueText);

            valueText = AppUtils.formatPower(averagePower, true);
            items.add(AppUtils.localize("avgPowerLabel"), valueText);

            if(row.sumQ > 0)
            {
                // Power balance is sumP/sumQ rounded to the nearest int.
                valueText = AppUtils.formatPowerBalance((int) Math.round(row.sumP / row.sumQ), true);
                items.add(AppUtils.localize("avgPowerBalanceLabel"), valueText);
            }

            if(row.sumS > 0)
            {
                valueText = AppUtils.formatPower(row.sumS, true);
                items.add(AppUtils.localize("powerOutputLabel"), valueText);
            }

            if(row.sumO > 0)
            {
                // Adjusted power is the fourth root of sumM/sumO, rounded; a quotient of 1.6e9
                // gives 200. That value and averagePower are then passed to computeRatio, and the
                // variability line appears only when AppUtils accepts the ratio.
                totalEnergy = row.sumM / row.sumO;
                totalEnergy = Math.pow(totalEnergy, 0.25);
                heartRate = (int) Math.round(totalEnergy);
                valueText = AppUtils.formatPower(heartRate, true);
                items.add(AppUtils.localize("adjustedPowerLabel"), valueText);
                totalEnergy = AppUtils.computeRatio(heartRate, averagePower);

                if(AppUtils.isValidPowerVariability(totalEnergy))
                {
                    valueText = AppUtils.formatPowerVariability(totalEnergy);
                    items.add(AppUtils.localize("powerVariabilityLabel"), valueText);
                }



            }

            // Peak power lines for fixed windows, shortest first. Only the first carries a label;
            // the longer windows are added with a null label after it. Each line is skipped when
            // isValidPower rejects its maximum, so the labelled 0:20 line can be missing while
            // later ones appear.
            if(AppUtils.isValidPower(row.maxT))
            {
                valueText = AppUtils.formatPower(row.maxT, true);
                valueText = valueText.concat(" (0:20)");
                items.add(AppUtils.localize("peakPowerLabel"), valueText);

            }

            if(AppUtils.isValidPower(row.maxU))
            {
                valueText = AppUtils.formatPower(row.maxU, true);
                valueText = valueText.concat(" (1:00)");
                items.add(null, valueText);

            }

            if(AppUtils.isValidPower(row.maxV))
            {
                valueText = AppUtils.formatPower(row.maxV, true);
                valueText = valueText.concat(" (5:00)");
                items.add(null, valueText);

            }

            if(AppUtils.isValidPower(row.maxW))
            {
                valueText = AppUtils.formatPower(row.maxW, true);
                valueText = valueText.concat(" (10:00)");
                items.add(null, valueText);

            }

            if(AppUtils.isValidPower(row.maxX))
            {
                valueText = AppUtils.formatPower(row.maxX, true);
                valueText = valueText.concat(" (20:00)");
                items.add(null, valueText);

            }

            if(AppUtils.isValidPower(row.maxY))
            {
                valueText = AppUtils.formatPower(row.maxY, true);
                valueText = valueText.concat(" (1:00:00)");
                items.add(null, valueText);

            }
        }

        return items;
    }

    //endregion



    //region Event Handlers

    @Override
    void bindItem(int sectionIndex, int rowIndex, TableCell cell)
    {
        Context ctx;
        MeterRowList.MeterRow row;
        RunHistoryBikeActivity.RunHistoryBikeIntentBuilder bikeIntent;

        ctx = getContext();

        // Nothing happens without a context or before rows are loaded.
        if(ctx == null)
            return;

        if(this.rows == null)
            return;

        row = this.rows.findRow(sectionIndex, rowIndex);
        // Opens the bike history screen with the row's getKind() as the bike id.
        bikeIntent = new RunHistoryBikeActivity.RunHistoryBikeIntentBuilder();
        bikeIntent.setBikeID(row.getKind());
        bikeIntent.launch(ctx);
    }

    //endregion
}
