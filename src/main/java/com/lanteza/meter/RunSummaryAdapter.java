/*
 * Shows one page of statistics for each summary that SeriesBuilder builds from the display
 * settings and getSportType. updateInfo rebuilds the summaries, getCount reports how many there
 * are (zero when there are none), and getStatsPage turns one summary into label and value pairs.
 * Which rows appear depends on the info flags that hide distance, fastest, elevation, calories and
 * temperature. It also depends on the base class's data checks and on whether each value passes
 * its validity test.
 */
package com.lanteza.meter;

import android.content.Context;

final class RunSummaryAdapter extends AbstractStatsView {
    private SeriesBuilder summaries;
    /**
     * Fixed at construction. It decides both which summaries are built and whether speed or pace
     * is shown.
     */
    private final ActivityZoneSet displaySettings;

    RunSummaryAdapter(final Context context, final ActivityZoneSet position, final int runId, final boolean isRunning) {
        super(context, runId, isRunning);
        // Must be assigned before updateInfo runs, because updateInfo passes it to
        // SeriesBuilder.create.
        this.displaySettings = position;
        updateInfo();
    }

    /**
     * pageIndex must be below getCount. summaries must be non-null, which updateInfo ensures only
     * for a getSportType that RunStore.isValidRunId accepts.
     */
    @Override
    StringPairList getStatsPage(final int pageIndex) {
        final ActivityStats currentSummary = this.summaries.getPoints().get(pageIndex);
        final StringPairList statsPairs = new StringPairList();

        final String segmentName = currentSummary.getLabel();
        // The name row is skipped for a null or empty label; the range row that follows is added
        // every time.
        if ((segmentName != null) && (segmentName.length() > 0)) {
            statsPairs.add(AppUtils.localize("nameLabel"),
                segmentName);
        }

        statsPairs.add(AppUtils.localize("rangeLabel"),
            currentSummary.getNote());

        final String timeTemplate = getSettings().getTypeString("%sTimeLower");
        final double timeValue = currentSummary.getPowerSum();
        String timeText = TimeFormat.formatDuration(timeValue, false);
        // The getTimeOffset fraction is shown as a whole percentage only when it rounds to 1
        // through 99. For example, 0.456 adds " (46%)", while 0.004 (rounds to 0) and 1.0 (100)
        // add nothing. The doubled %% gives a literal percent sign.
        final int percentOfMean = (int) Math.round(currentSummary.getTimeOffset() * 100.0);
        if ((percentOfMean > 0) && (percentOfMean < 100)) {
            timeText = timeText.concat(AppUtils.format(" (%d%%)", percentOfMean));
        }
        statsPairs.add(timeTemplate, timeText);

        final double stoppedValue = currentSummary.getCadenceSum();
        final String stoppedText = TimeFormat.formatDuration(stoppedValue, false);
        statsPairs.add(AppUtils.localize("stoppedTimeLabel"), stoppedText);

        // Distance, the average speed or pace rows, and the elevation rows each follow their own
        // hide flag from info.
        if (!this.info.hidesDistance()) {
            final double distanceValue = currentSummary.getSpeedSum();
            final String distanceText = AppUtils.formatDistance(getSettings().getDistanceUnit(), distanceValue, false, true, false);
            statsPairs.add(AppUtils.localize("distanceLabel"), distanceText);
        }

        // The settings choose speed or pace, but a speed zone forces speed and a pace zone forces
        // pace; any other zone keeps the setting.
        boolean showSpeed = getSettings().isSpeedBased();

        if (displaySettings.isSpeedZone()) {
            showSpeed = true;
        } else if (displaySettings.isPaceZone()) {
            showSpeed = false;
        }

        if (showSpeed) {
            if (!this.info.hidesDistance()) {
                final double avgSpeedValue = currentSummary.getAverageSpeed();
                final String avgSpeedText = AppUtils.formatSpeed(getSettings().getDistanceUnit(), avgSpeedValue, true);
                statsPairs.add(AppUtils.localize("averageSpeedLabel"),
                    avgSpeedText);
            }

            if (!this.info.hidesFastest()) {
                // A maximum of zero or less counts as no data and the fastest row is omitted; the
                // pace branch does the same.
                if (currentSummary.getMaxSpeed() > 0) {
                    final double fastestSpeedValue = currentSummary.getMaxSpeed();
                    final String fastestSpeedText = AppUtils.formatSpeed(getSettings().getDistanceUnit(), fastestSpeedValue, true);
                    statsPairs.add(AppUtils.localize("fastestSpeedLabel"),
                        fastestSpeedText);
                }
            }
        } else {
            if (!this.info.hidesDistance()) {
                final double avgSpeedValue = currentSummary.getAveragePace();
                final String avgSpeedText = AppUtils.formatPace(getSettings().getDistanceUnit(), avgSpeedValue, true);
                statsPairs.add(AppUtils.localize("averagePaceLabel"),
                    avgSpeedText);
            }

            if (!this.info.hidesFastest()) {
                if (currentSummary.getMaxPace() > 0) {
                    final double fastestSpeedValue = currentSummary.getMaxPace();
                    final String fastestSpeedText = AppUtils.formatPace(getSettings().getDistanceUnit(), fastestSpeedValue, true);
                    statsPairs.add(AppUtils.localize("fastestPaceLabel"),
                        fastestSpeedText);
                }
            }
        }

        if (!this.info.hidesElevation()) {
            // Ascent comes from getRestDistance and descent from getRestTime, both formatted as
            // elevations in the settings' distance unit.
            final double totalKiloEnergyCaloriesValue = currentSummary.getRestDistance();
            final String totalKiloEnergyCaloriesText = AppUtils.formatElevation(getSettings().getDistanceUnit(),
                totalKiloEnergyCaloriesValue, true, false);
            statsPairs.add(AppUtils.localize("ascentLabel"), totalKiloEnergyCaloriesText);

            final double calorieBurnValue = currentSummary.getRestTime();
            final String calorieBurnText = AppUtils.formatElevation(getSettings().getDistanceUnit(),
                calorieBurnValue, true, false);
            statsPairs.add(AppUtils.localize("descentLabel"), calorieBurnText);
        }

        if (!this.info.hidesCalories()) {
            // The energy row needs both the calories flag off and isDistanceBased. useCalories
            // picks the label and is passed negated to formatEnergy.
            if (isDistanceBased()) {
                final double altitudeSum = currentSummary.getAltitudeSum();
                statsPairs.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"),
                        AppUtils.formatEnergy(altitudeSum, !AppUtils.useCalories));
            }
        }
        // Add steps and step cadence
        if (hasPowerData()) {
            // Inside the hasPowerData block, steps, highest cadence and average cadence are each
            // shown only when their own value is valid.
            if (AppUtils.isValidStepCount(currentSummary.getTickCount())) {
                final int tickCount = AppUtils.isValidStepCount(currentSummary.getTickCount()) ? currentSummary.getTickCount() : 0;
                statsPairs.add(AppUtils.localize("stepsLabel"),
                        AppUtils.formatSteps(tickCount, true));
            }
            // Add highest step cadence
            if (AppUtils.isValidStepCadence(currentSummary.maxStepsPM())) {
                final int maxCadence = AppUtils.isValidStepCadence(currentSummary.maxStepsPM()) ? currentSummary.maxStepsPM() : 0;
                statsPairs.add(AppUtils.localize("maxStepCadenceLabel"),
                        AppUtils.formatStepCadence(maxCadence, true));
            }
            // Add average step cadence
            if (AppUtils.isValidStepCadence(currentSummary.avgStepsPM())) {
                final int lapAverageCadence = AppUtils.isValidStepCadence(currentSummary.avgStepsPM()) ? currentSummary.avgStepsPM() : 0;
                statsPairs.add(AppUtils.localize("avgStepCadenceLabel"),
                        AppUtils.formatStepCadence(lapAverageCadence, true));
            }
        }
        // Both heart rate rows appear once either value is valid, with an invalid one shown as 0.
        // A valid maximum with an invalid average shows the maximum and 0. Cycle cadence below
        // follows the same rule under hasAltitudeData.
        if (hasGradeData() && (AppUtils.isValidHeartRate(currentSummary.maxHeartRate()) || AppUtils.isValidHeartRate(currentSummary.avgHeartRate()))) {
            final int maxHeartRate = AppUtils.isValidHeartRate(currentSummary.maxHeartRate()) ? currentSummary.maxHeartRate() : 0;
            final int avgHeartRate = AppUtils.isValidHeartRate(currentSummary.avgHeartRate()) ? currentSummary.avgHeartRate() : 0;
            statsPairs.add(AppUtils.localize("maxHeartRateLabel"),
                    AppUtils.formatHeartRate(maxHeartRate, true));
            statsPairs.add(AppUtils.localize("avgHeartRateLabel"),
                    AppUtils.formatHeartRate(avgHeartRate, true));
        }
        if (hasAltitudeData() && (AppUtils.isValidCadence(currentSummary.getMaxCadence()) || AppUtils.isValidCadence(currentSummary.getAverageCadence()))) {
            final int maxCycleCadence = AppUtils.isValidCadence(currentSummary.getMaxCadence()) ? currentSummary.getMaxCadence() : 0;
            final int avgCycleCadence = AppUtils.isValidCadence(currentSummary.getAverageCadence()) ? currentSummary.getAverageCadence() : 0;
            statsPairs.add(AppUtils.localize("maxCycleCadenceLabel"),
                    AppUtils.formatCadence(maxCycleCadence, true));
            statsPairs.add(AppUtils.localize("avgCycleCadenceLabel"),
                    AppUtils.formatCadence(avgCycleCadence, true));
        }
        // Under hasDescentData, max, average and adjusted power are shown together when either max
        // or mean power is valid, each invalid one as 0. The rows after them are added one by one
        // as their values pass their checks.
        if (hasDescentData() && (AppUtils.isValidPower(currentSummary.getPower()) || AppUtils.isValidPower(currentSummary.getMeanPower()))) {
            final int maxPower = AppUtils.isValidPower(currentSummary.getPower()) ? currentSummary.getPower() : 0;
            final int avgPower = AppUtils.isValidPower(currentSummary.getMeanPower()) ? currentSummary.getMeanPower() : 0;
            final int adjustedPower = AppUtils.isValidPower(currentSummary.getNormalizedPower()) ? currentSummary.getNormalizedPower() : 0;
            statsPairs.add(AppUtils.localize("maxPowerLabel"),
                    AppUtils.formatPower(maxPower, true));
            statsPairs.add(AppUtils.localize("avgPowerLabel"),
                    AppUtils.formatPower(avgPower, true));
            statsPairs.add(AppUtils.localize("adjustedPowerLabel"),
                    AppUtils.formatPower(adjustedPower, true));
            // Power balance is read from getLapCount; power output from getCumulativeTime appears
            // only when positive.
            if (AppUtils.isValidPowerBalance(currentSummary.getLapCount())) {
                statsPairs.add(AppUtils.localize("avgPowerBalanceLabel"),
                        AppUtils.formatPowerBalance(currentSummary.getLapCount(), true));
            }
            if (currentSummary.getCumulativeTime() > 0) {
                statsPairs.add(AppUtils.localize("powerOutputLabel"),
                        AppUtils.formatPower(currentSummary.getCumulativeTime(), true));
            }
            if (AppUtils.isValidPowerVariability(currentSummary.powerVariability())) {
                statsPairs.add(AppUtils.localize("powerVariabilityLabel"),
                        AppUtils.formatPowerVariability(currentSummary.powerVariability()));
            }
            if (AppUtils.isValidPowerIntensity(currentSummary.powerIntensity())) {
                statsPairs.add(AppUtils.localize("powerIntensityLabel"),
                        AppUtils.formatPowerIntensity(currentSummary.powerIntensity()));
            }
            if (AppUtils.isValidPowerScore(currentSummary.powerScore())) {
                statsPairs.add(AppUtils.localize("powerScoreLabel"),
                        AppUtils.formatPowerScore(currentSummary.powerScore()));
            }
        }
        if (!this.info.hidesTemperature()) {
            final double temperature = currentSummary.getMaxTemperature();
            final double minTemperature = currentSummary.getMinTemperature();
            // The range is built from the minimum and maximum temperatures, and an empty result
            // adds no row.
            final String temperatureString = AppUtils.formatTemperatureRange(minTemperature, temperature, 0, true);
            if (temperatureString.length() > 0) {
                statsPairs.add(AppUtils.localize("temperatureLabel"), temperatureString);
            }
        }
        return statsPairs;
    }

    /**
     * The base update runs first, then the summaries are rebuilt. When RunStore.isValidRunId
     * rejects getSportType, they are set to null and getCount returns 0.
     */
    @Override
    void updateInfo() {
        super.updateInfo();
        if (RunStore.isValidRunId(getSportType())) {
            this.summaries = SeriesBuilder.create(this.displaySettings, getSportType());
        } else {
            this.summaries = null;
        }
    }

    /**
     * Zero covers both missing summaries and a summary set whose point list is null.
     */
    @Override
    int getCount() { return ((this.summaries == null) || (this.summaries.getPoints() == null)) ? 0 : this.summaries.getPoints().size(); }
}
