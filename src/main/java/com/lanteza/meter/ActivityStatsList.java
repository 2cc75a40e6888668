/*
 * Builds one statistics page per interval of a run. updateInfo loads the run's intervals into
 * laps, getCount reports how many there are, and getStatsPage turns one interval into an ordered
 * list of label/value pairs. Rows are gated by the hide flags on the inherited info object, by the
 * speed-versus-pace setting and by the has*Data checks, so each page lists only the rows that
 * apply. The constructor calls updateInfo straight after the superclass constructor, so laps is
 * set before any page is requested.
 */
package com.lanteza.meter;

import android.content.Context;

final class ActivityStatsList extends AbstractStatsView
{
    private TrackRecord laps;

    ActivityStatsList(Context context, int activityId, boolean showTitle)
    {
        super(context, activityId, showTitle);
        // Loads laps now, so getCount is correct from the first layout.
        updateInfo();
    }

    @Override
    StringPairList getStatsPage(int lapIndex)
    {
        // The local info holds this interval's values, while this.info is the inherited field that
        // supplies the hide flags below. The two share a name, so mixing them up would read the
        // wrong object. laps is dereferenced without a check, so callers must stay below getCount.
        final IntervalInfo info = laps.getSampleAt(lapIndex);
        final StringPairList data = new StringPairList();

        // A named interval gets a numbered label beside its name. An unnamed one gets a plain
        // label beside its 1-based number, so lapIndex 0 shows "1".
        if (AppUtils.isNotEmpty(info.getName())) {
            final String intervalName = AppUtils.format(AppUtils.localize("intervalLabelFmt"), lapIndex + 1);
            data.add(intervalName, info.getName());
        }
        else {
            data.add(AppUtils.localize("intervalLabel"), AppUtils.format("%d", lapIndex + 1));
        }
        {
            // The label comes from getTypeString on a pattern rather than from a fixed localized
            // key.
            final String key = getSettings().getTypeString("%sTimeLower");
            final String value = TimeFormat.formatDuration(info.getIntervalRunTime(), false);
            data.add(key, value);
        }
        {
            final String key = AppUtils.localize("stoppedTimeLabel");
            final String value = TimeFormat.formatDuration(info.getStoppedTime(), false);
            data.add(key, value);
        }
        if (!this.info.hidesDistance()) {
            final String name = AppUtils.localize("distanceLabel");
            final String value = AppUtils.formatDistance(getSettings().getDistanceUnit(), info.getIntervalDistance(), false, true, false);
            data.add(name, value);
        }
        // With speed-based settings, the average and fastest rows show speed; otherwise they show
        // pace. A fastest row is skipped when its value is not positive. Every distance-derived
        // row is skipped when distance is hidden.
        if (getSettings().isSpeedBased()) {
            if (!this.info.hidesDistance()) {
                final String name = AppUtils.localize("averageSpeedLabel");
                final String value = AppUtils.formatSpeed(getSettings().getDistanceUnit(), info.getAverageSpeed(), true);
                data.add(name, value);
            }
            if (!this.info.hidesFastest() && info.getFastestSpeed() > 0) {
                final String key = AppUtils.localize("fastestSpeedLabel");
                final String value = AppUtils.formatSpeed(getSettings().getDistanceUnit(), info.getFastestSpeed(), true);
                data.add(key, value);
            }
        }
        else {
            if (!this.info.hidesDistance()) {
                final String key = AppUtils.localize("averagePaceLabel");
                final String value = AppUtils.formatPace(getSettings().getDistanceUnit(), info.getAveragePace(), true);
                data.add(key, value);
            }
            if (!this.info.hidesFastest() && info.getFastestPace() > 0) {
                final String key = AppUtils.localize("fastestPaceLabel");
                final String value = AppUtils.formatPace(getSettings().getDistanceUnit(), info.getFastestPace(), true);
                data.add(key, value);
            }
        }
        if (!this.info.hidesElevation()) {
            {
                final String name = AppUtils.localize("ascentLabel");
                final String value = AppUtils.formatElevation(getSettings().getDistanceUnit(), info.getAscent(), true, false);
                data.add(name, value);
            }
            {
                final String name = AppUtils.localize("descentLabel");
                final String value = AppUtils.formatElevation(getSettings().getDistanceUnit(), info.getDescent(), true, false);
                data.add(name, value);
            }
        }
        // Calories appear when they are not hidden and either the view is distance-based or the
        // interval recorded a positive amount. AppUtils.useCalories switches both the label and
        // the formatting between calories and energy.
        if (!this.info.hidesCalories() && (isDistanceBased() || (info.getCalories() > 0))) {
            final String key = AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel");
            final String value = AppUtils.formatCalories(info.getCalories(), !AppUtils.useCalories);
            data.add(key, value);
        }
        if (hasPowerData()) {
            // Each step and step-cadence row is added only when its own value passes the validity
            // check.
            if (AppUtils.isValidStepCount(info.getSteps())) {
                final int steps = AppUtils.isValidStepCount(info.getSteps())
                        ? info.getSteps()
                        : 0;
                data.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(steps, true));
            }
            if (AppUtils.isValidStepCadence(info.getMaxStepsPerMinute())) {
                final int max = AppUtils.isValidStepCadence(info.getMaxStepsPerMinute())
                        ? info.getMaxStepsPerMinute()
                        : 0;
                data.add(AppUtils.localize("maxStepCadenceLabel"), AppUtils.formatCadence(max, true));
            }
            if (AppUtils.isValidStepCadence(info.getAvgStepsPerMinute())) {
                final int avg = AppUtils.isValidStepCadence(info.getAvgStepsPerMinute())
                        ? info.getAvgStepsPerMinute()
                        : 0;
                data.add(AppUtils.localize("avgStepCadenceLabel"), AppUtils.formatCadence(avg, true));
            }
        }
        // The heart-rate rows appear as a pair once either max or average is valid. An invalid
        // member of the pair is shown as 0, so max 172 with an invalid average shows 172 and 0.
        if (hasGradeData() && (AppUtils.isValidHeartRate(info.getMaxHeartRate()) || AppUtils.isValidHeartRate(info.getAvgHeartRate()))) {
            final int maxHr = AppUtils.isValidHeartRate(info.getMaxHeartRate())
                    ? info.getMaxHeartRate()
                    : 0;
            final int avgHr = AppUtils.isValidHeartRate(info.getAvgHeartRate())
                    ? info.getAvgHeartRate()
                    : 0;
            data.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(maxHr, true));
            data.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(avgHr, true));
        }
        // Same pairing rule as heart rate, applied to crank cadence.
        if (hasAltitudeData() && (AppUtils.isValidCadence(info.getMaxCrankRpm()) || AppUtils.isValidCadence(info.getAvgCrankRpm()))) {
            final int maxCrankRpm = AppUtils.isValidCadence(info.getMaxCrankRpm())
                    ? info.getMaxCrankRpm()
                    : 0;
            final int avgCrankRpm = AppUtils.isValidCadence(info.getAvgCrankRpm())
                    ? info.getAvgCrankRpm()
                    : 0;
            data.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCadence(maxCrankRpm, true));
            data.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCadence(avgCrankRpm, true));
        }
        // Max, average and adjusted power always appear together once max or average is valid,
        // each falling back to 0 when invalid. The balance, normalized, variability, intensity and
        // score rows that follow each need their own value to pass.
        if (hasDescentData() && (AppUtils.isValidPower(info.getMaxPower()) || AppUtils.isValidPower(info.getAvgPower()))) {
            final int maxPower = AppUtils.isValidPower(info.getMaxPower())
                    ? info.getMaxPower()
                    : 0;
            final int avgPower = AppUtils.isValidPower(info.getAvgPower())
                    ? info.getAvgPower()
                    : 0;
            final int adjustedPower = AppUtils.isValidPower(info.getAdjustedPower())
                    ? info.getAdjustedPower()
                    : 0;
            data.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(maxPower, true));
            data.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(avgPower, true));
            data.add(AppUtils.localize("adjustedPowerLabel"), AppUtils.formatPower(adjustedPower, true));
            // The balance row is filled from getMinPower.
            if (AppUtils.isValidPowerBalance(info.getMinPower())) {
                data.add(AppUtils.localize("avgPowerBalanceLabel"),
                        AppUtils.formatPowerBalance(info.getMinPower(), true));
            }

            if (info.getNormalizedPower() > 0) {
                data.add(AppUtils.localize("powerOutputLabel"),
                        AppUtils.formatPower(info.getNormalizedPower(), true));
            }

            if (AppUtils.isValidPowerVariability(info.getPowerVariability())) {
                data.add(AppUtils.localize("powerVariabilityLabel"),
                        AppUtils.formatPowerVariability(info.getPowerVariability()));
            }

            if (AppUtils.isValidPowerIntensity(info.getPowerIntensity())) {
                data.add(AppUtils.localize("powerIntensityLabel"), AppUtils.formatPowerIntensity(info.getPowerIntensity()));
            }

            if (AppUtils.isValidPowerScore(info.getPowerScore())) {
                data.add(AppUtils.localize("powerScoreLabel"), AppUtils.formatPowerScore(info.getPowerScore()));
            }
        }

        if (!this.info.hidesTemperature()) {
            final String value = AppUtils.formatTemperatureRange(
                    info.getMinTemperature(),
                    info.getMaxTemperature(), 0, true);
            // formatTemperatureRange can return an empty string, and then the temperature row is
            // left out.
            if (value.length() > 0) {
                final String key = AppUtils.localize("temperatureLabel");
                data.add(key, value);
            }
        }
        {
            // The closing rows use the interval's end offsets for time and distance, under total
            // labels.
            final String name = getSettings().getTypeString("Total%sTimeLower");
            final String value = TimeFormat.formatDuration(info.getEndRunTimeOffset(), false);
            data.add(name, value);
        }
        if (!this.info.hidesDistance()) {
            final String name = AppUtils.localize("CalendarTotalDistance");
            final String value = AppUtils.formatDistance(getSettings().getDistanceUnit(), info.getEndDistanceOffset(), false, true, false);
            data.add(name, value);
        }
        return data;
    }

    @Override
    void updateInfo()
    {
        super.updateInfo();

        // laps is built only for a valid run id and is otherwise null.
        if (RunStore.isValidRunId(getSportType())) {
            laps = OptionalSeries.create(getSportType());
        }
        else {
            laps = null;
        }
    }

    @Override
    int getCount()
    {
        // A null laps counts as zero intervals.
        return laps != null ? laps.getCount() : 0;
    }

    @Override
    void onDataChanged()
    {
        // A data change only attempts to scroll to the last page; it does not call updateInfo.
        maybeScrollToLast();
    }
}
