/*
 * Builds the summary pane over a RunListBuilder: loadRows creates the row source, getRowAt turns
 * one aggregated row into label and value pairs, tooltipAt names a row, and bindItem opens the
 * summary activity for it. Units, the time label and the choice between speed and pace come from
 * the activity returned by getPreviousLap, while the tooltip and the launch use getNextLap.
 * Averages divide each total by sumZ, the figure shown under the count label. Optional rows such
 * as energy, steps, heart rate, cadence and power are added only when their sums or maxima pass a
 * positivity check.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Summary pane over a RunListBuilder; each row aggregates totals for a group, and the lap objects
 * on the row pick the unit, the labels and the activity to open.
 */
final class HistorySummaryAdapter extends MeterPane {

    HistorySummaryAdapter(Context context) {
        super(context);
    }

    @Override
    void loadRows() {
        // Replaces rows with a fresh builder on each load; all the other methods read from it.
        rows = new RunListBuilder();
    }

    @Override
    void bindItem(int groupIndex, int itemIndex, TableCell cell) {
        Activity2 s;
        Context activity;
        RunHistorySummaryActivityActivity.SummaryArgs sargs;

        activity = getContext();
        // Without a context, or before loadRows has run, there is nothing to launch, so the call
        // does nothing.
        if (activity == null || rows == null) {
            return;
        }
        // Binding a row opens the summary activity for the activity from getNextLap; a row without
        // one opens nothing.
        s = rows.findRow(groupIndex, itemIndex).getNextLap();
        if (s != null) {
            sargs = new RunHistorySummaryActivityActivity.SummaryArgs();
            sargs.setSummaryActivityID(s.getActivityId());
            sargs.launch(activity);
        }
    }

    @Override
    String tooltipAt(int rowIndex) {
        // Indexes the flat rows list directly rather than by group and item; the tooltip is the
        // activity's name or its default, or null when the row has no activity.
        Activity2 s = rows.rows.get(rowIndex).getNextLap();
        return s != null
                ? s.getNameOrDefault()
                : null;
    }

    @Override
    StringPairList getRowAt(int groupIndex, int itemIndex) {
        MeterRowList.MeterRow r;
        StringPairList map;
        Activity2 s;
        boolean hasSpeed;
        DistanceUnit2 units;
        boolean hasEnergy;
        String value;
        int hr;
        int power;
        double variability;

        r = rows.findRow(groupIndex, itemIndex);
        map = new StringPairList();
        s = r.getPreviousLap();
        // Without an activity there is no unit or type to format with, so an empty list is
        // returned.
        if (s == null) {
            return map;
        }
        hasSpeed = s.isSpeedBased();
        units = s.getDistanceUnit();
        // Both energy rows, the total and the average, are shown only when the energy sum is
        // positive.
        hasEnergy = r.sumB > 0.0;

        //counts
        value = AppUtils.format("%d", r.sumZ);
        map.add(AppUtils.localize("CalendarCount"), value);

        //distance
        value = AppUtils.formatDistance(units, r.sumW, false, true, true);
        map.add(AppUtils.localize("distanceLabel"), value);

        //time
        value = TimeFormat.formatDuration(r.sumU, true);
        map.add(s.getTypeString("%sTimeLower"), value);

        //ascent
        value = AppUtils.formatElevation(units, r.sumZ2, true, true);
        map.add(AppUtils.localize("ascentLabel"), value);

        //descent
        value = AppUtils.formatElevation(units, r.sumA, true, true);
        map.add(AppUtils.localize("descentLabel"), value);

        //calories
        if (hasEnergy) {
            // The flag passed is the inverse of useCalories, and the label switches between
            // calories and energy burn to match it.
            value = AppUtils.formatEnergy(r.sumB, !AppUtils.useCalories);
            map.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), value);
        }

        //distance (average)
        value = AppUtils.formatDistance(units, r.sumW / r.sumZ, false, true, false);
        // Each average divides a total by sumZ; for example, sumW 42 with sumZ 3 gives 14 before
        // formatting.
        map.add(AppUtils.localize("CalendarAverageDistance"), value);

        //time (average)
        value = TimeFormat.formatDuration(r.sumU / r.sumZ, true);
        map.add(s.getTypeString("Average%sTimeLower"), value);

        //ascent (average)
        value = AppUtils.formatElevation(units, r.sumZ2 / r.sumZ, true, false);
        map.add(AppUtils.localize("CalendarAverageAscent"), value);

        //descent (average)
        value = AppUtils.formatElevation(units, r.sumA / r.sumZ, true, false);
        map.add(AppUtils.localize("CalendarAverageDescent"), value);

        //calories (average)
        if (hasEnergy) {
            value = AppUtils.formatEnergy(r.sumB / r.sumZ, !AppUtils.useCalories);
            map.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), value);
        }

        // Speed-based activities get the speed rows, and all others get pace rows computed from
        // the same distance and time sums.
        if (hasSpeed) {
            //speed (average)
            value = AppUtils.formatSpeed(units, AppUtils.computeSpeed(r.sumW, r.sumU), true);
            map.add(AppUtils.localize("CalendarAverageSpeed"), value);

            //fastest speed
            if (r.maxSpeed > 0.0) {
                value = AppUtils.formatSpeed(units, r.maxSpeed, true);
                map.add(AppUtils.localize("fastestSpeedLabel"), value);
            }
        } else {
            //pace (average)
            value = AppUtils.formatPace(units, AppUtils.computePace(r.sumW, r.sumU), true);
            map.add(AppUtils.localize("CalendarAveragePace"), value);

            //fastest pace
            if (r.minSpeed > 0.0) {
                // Fastest pace is formatted from minSpeed and appears only when that value is
                // positive.
                value = AppUtils.formatPace(units, r.minSpeed, true);
                map.add(AppUtils.localize("fastestPaceLabel"), value);
            }
        }

        if (r.sumI > 0) {
            map.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(r.sumI, true));
        }

        if (r.maxJ > 0) {
            map.add(AppUtils.localize("maxStepCadenceLabel"), AppUtils.formatStepCadence(r.maxJ, true));
        }

        //step cadence (average)
        if (r.sumI > 0 && r.sumK > 0.0) {
            // Average step cadence comes from sumI and sumK through stepsPerMinute, and the row is
            // dropped when the result is not positive.
            hr = AppUtils.stepsPerMinute(r.sumI, r.sumK);
            if (hr > 0) {
                map.add(AppUtils.localize("avgStepCadenceLabel"), AppUtils.formatStepCadence(hr, true));
            }
        }

        //heart rate
        if (r.sumD > 0.0 || r.maxE > 0) {
            // hr is a scratch integer reused below for cadence and power. The cast truncates, so
            // sumC 14350 over sumD 100 gives 143; with only a maximum recorded, the average shows
            // 0.
            hr = r.sumD > 0.0 ? (int) (r.sumC / r.sumD) : 0;
            map.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(r.maxE, true));
            map.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(hr, true));
        }

        //cadence
        if (r.sumG > 0.0 || r.maxH > 0) {
            hr = r.sumG > 0.0 ? (int) (r.sumF / r.sumG) : 0;
            map.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCadence(r.maxH, true));
            map.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCadence(hr, true));
        }

        if (r.sumN > 0.0 || r.maxR > 0) {
            if (r.sumN > 0.0) {
                // hr now holds average power, which the variability ratio below reads, so this
                // assignment must stay ahead of that block.
                hr = (int) (r.sumL / r.sumN);
            } else {
                hr = 0;
            }
            map.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(r.maxR, true));
            map.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(hr, true));

            //power balance
            if (r.sumQ > 0.0) {
                // Unlike the other averages this one is rounded rather than truncated, so 49.6
                // becomes 50.
                value = AppUtils.formatPowerBalance((int) Math.round(r.sumP / r.sumQ), true);
                map.add(AppUtils.localize("avgPowerBalanceLabel"), value);
            }

            //power output
            if (r.sumS > 0.0) {
                value = AppUtils.formatPower(r.sumS, true);
                map.add(AppUtils.localize("powerOutputLabel"), value);
            }

            //adjusted power (NP)
            if (r.sumO > 0.0) {
                // Takes the fourth root of sumM divided by sumO and rounds it; a quotient of
                // 1,600,000,000 gives 200.
                power = (int) Math.round(Math.pow(r.sumM / r.sumO, 0.25));
                value = AppUtils.formatPower(power, true);
                map.add(AppUtils.localize("adjustedPowerLabel"), value);

                // Compares adjusted power with the average power held in hr, and the row is added
                // only when isValidValue accepts the ratio.
                variability = AppUtils.computeRatio(power, hr);
                if (AppUtils.isValidValue(variability)) {
                    value = AppUtils.formatPowerVariability(variability);
                    map.add(AppUtils.localize("powerVariabilityLabel"), value);
                }
            }

            //peak power
            if (AppUtils.isPositive(r.maxT)) {
                // Each peak window gets its own pair with the window length appended; only this
                // first one carries a label.
                value = AppUtils.formatPower(r.maxT, true).concat(" (0:20)");
                map.add(AppUtils.localize("peakPowerLabel"), value);
            }

            if (AppUtils.isPositive(r.maxU)) {
                value = AppUtils.formatPower(r.maxU, true).concat(" (1:00)");
                // Added with a null label, so if maxT is not positive, the first peak shown has no
                // label at all.
                map.add(null, value);
            }

            if (AppUtils.isPositive(r.maxV)) {
                value = AppUtils.formatPower(r.maxV, true).concat(" (5:00)");
                map.add(null, value);
            }

            if (AppUtils.isPositive(r.maxW)) {
                value = AppUtils.formatPower(r.maxW, true).concat(" (10:00)");
                map.add(null, value);
            }

            if (AppUtils.isPositive(r.maxX)) {
                value = AppUtils.formatPower(r.maxX, true).concat(" (20:00)");
                map.add(null, value);
            }

            if (AppUtils.isPositive(r.maxY)) {
                value = AppUtils.formatPower(r.maxY, true).concat(" (1:00:00)");
                map.add(null, value);
            }
        }

        return map;
    }
}
