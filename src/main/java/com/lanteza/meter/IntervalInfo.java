/*
 * Holds one interval's position in a run and its measured totals, averages and extremes as plain
 * mutable fields, which other code fills through setters and reads back. The constructor fixes the
 * interval index, the interval count, and the run time and distance the interval was taken at, and
 * gives every other field a starting value. Metrics that may be absent start at -1 or -200, while
 * times, distances, ascent and calories start at 0. toString turns the record into one
 * comma-separated line and leaves out fields that are unset or fail the AppUtils validity checks.
 * Many getters are second names for the same field, and several setters store a differently named
 * value in a power field.
 */
package com.lanteza.meter;

final class IntervalInfo {

    /**
     * Starts as Invalid from this initializer rather than in the constructor; toString prints it
     * only after setIntervalInfoType has stored another value.
     */
    private RecordingPeriod infoType = RecordingPeriod.Invalid;
    /**
     * These five are set only by the constructor and read only by toString; no accessor reads or
     * changes them.
     */
    private int intervalIndex;
    private int intervalCount;
    private double atRunTime;
    private double atDistance;
    private boolean atEndInterval;
    /**
     * False after construction; besides toString, only setPending and isPending touch it.
     */
    private boolean pending;
    /**
     * Both start at None, and toString prints each only when it differs from None; getSplitTrigger
     * is a second getter for intervalType.
     */
    private MetricType3 intervalType;
    private MetricType3 originalIntervalType;
    private String name;
    /**
     * Set only through setIntervalCategory; nothing shown here reads it, and toString leaves it
     * out.
     */
    private WorkoutStepType intervalCategory;
    /**
     * Offsets of the interval's begin and end in run time; getElapsedTime is their difference, and
     * timeOffset() returns the end offset, not the begin.
     */
    private double beginTimeOffset;
    private double endTimeOffset;
    /**
     * Read by getIntervalRunTime, getRunTime and runTime(); endRunTimeOffset is what
     * totalRunTime() returns.
     */
    private double intervalRunTime;
    private double endRunTimeOffset;
    /**
     * Printed by toString only when above 0, so the constructor's 0 keeps it out of the
     * description.
     */
    private double configuredRunTime;
    private double stoppedTime;
    /**
     * Not set by the constructor, so it keeps the Java default of 0.0 until setNsdStoppedTime
     * runs; getPausedTime reads stoppedTime, not this field.
     */
    private double nsdStoppedTime;
    /**
     * Read by getIntervalDistance, getDistance and distance(); endDistanceOffset is also returned
     * by totalDistance().
     */
    private double intervalDistance;
    private double beginDistanceOffset;
    private double endDistanceOffset;
    private double configuredDistance;
    /**
     * Speed and pace start at -1 rather than 0, and toString prints each only when
     * AppUtils.isValidSpeed or isValidPace accepts it.
     */
    private double averageSpeed;
    private double averagePace;
    private double fastestSpeed;
    private double fastestPace;
    private double ascent;
    private double endAscentOffset;
    private double descent;
    private double endDescentOffset;
    /**
     * Start at 0, and toString prints the location pair without a validity check, so a fresh
     * instance shows the formatted 0,0 coordinates.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private double calories;
    private double endCaloriesOffset;
    /**
     * Heart rate starts at 0, unlike cadence, steps and power below, which start at -1.
     */
    private int maxHeartRate;
    private int avgHeartRate;
    /**
     * Crank rpm is also read through getMaxCadence, getAvgCadence, maxCycleCadence() and
     * avgCycleCadence().
     */
    private int maxCrankRpm;
    private int avgCrankRpm;
    /**
     * endStepsOffset starts at -1 like steps, and toString prints each only when isValidStepCount
     * accepts it.
     */
    private int steps;
    private int endStepsOffset;
    /**
     * Each steps-per-minute field has four readers: getMaxStepsPerMinute, getMaxStepRate,
     * getMaxRunCadence and maxStepsPM(), and the matching avg names.
     */
    private int maxStepsPerMinute;
    private int avgStepsPerMinute;
    private int maxPower;
    private int avgPower;
    private int adjustedPower;
    /**
     * setPowerBalance writes here as well, so getMinPower, getAvgPowerBalance and
     * avgPowerBalance() all return whichever of the two setters ran last; toString never prints
     * this field.
     */
    private int minPower;
    /**
     * Also written by setPowerOutput and read by getPowerOutput and powerOutput(); last write
     * wins, and toString never prints it.
     */
    private double normalizedPower;
    /**
     * Shares storage with setEndPowerOutputOffset and getEndPowerOutputOffset; toString never
     * prints it.
     */
    private double powerWork;
    /**
     * Also written by setVariabilityIndex, and powerIntensity below by setIntensityFactor; both
     * print with three decimals.
     */
    private double powerVariability;
    private double powerIntensity;
    /**
     * Written directly or by setTrainingStressScore after rounding, and read by getPowerScore,
     * getThresholdPower and powerScore().
     */
    private int powerScore;
    /**
     * Temperatures start at -200, and toString prints each only when AppUtils.isValidTemperature
     * accepts it.
     */
    private double maxTemperature;
    private double avgTemperature;
    private double minTemperature;

    /**
     * Takes only the interval's position; every measured field gets its starting value here, while
     * nsdStoppedTime and infoType keep their field defaults.
     */
    IntervalInfo(int intervalIndex, int intervalCount, double atRunTime, double atDistance, boolean atEndInterval) {
        this.intervalIndex = intervalIndex;
        this.intervalCount = intervalCount;
        this.atRunTime = atRunTime;
        this.atDistance = atDistance;
        this.atEndInterval = atEndInterval;

        pending = false;
        intervalType = MetricType3.None;
        originalIntervalType = MetricType3.None;
        name = null;
        intervalCategory = WorkoutStepType.None;
        beginTimeOffset = 0.0;
        endTimeOffset = 0.0;
        intervalRunTime = 0.0;
        endRunTimeOffset = 0.0;
        configuredRunTime = 0.0;
        stoppedTime = 0.0;
        intervalDistance = 0.0;
        beginDistanceOffset = 0.0;
        endDistanceOffset = 0.0;
        configuredDistance = 0.0;
        averageSpeed = -1.0;
        averagePace = -1.0;
        fastestSpeed = -1.0;
        fastestPace = -1.0;
        ascent = 0.0;
        endAscentOffset = 0.0;
        descent = 0.0;
        endDescentOffset = 0.0;
        latitude = 0.0;
        longitude = 0.0;
        altitude = 0.0;
        calories = 0.0;
        endCaloriesOffset = 0.0;
        maxHeartRate = 0;
        avgHeartRate = 0;
        maxCrankRpm = -1;
        avgCrankRpm = -1;
        steps = -1;
        endStepsOffset = -1;
        maxStepsPerMinute = -1;
        avgStepsPerMinute = -1;
        maxPower = -1;
        avgPower = -1;
        adjustedPower = -1;
        minPower = -1;
        normalizedPower = -1.0;
        powerWork = -1.0;
        powerVariability = -1.0;
        powerIntensity = -1.0;
        powerScore = -1;
        maxTemperature = -200.0;
        avgTemperature = -200.0;
        minTemperature = -200.0;
    }

    double getFastestPace() {
        return fastestPace;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    double getFastestSpeed() {
        return fastestSpeed;
    }

    void setMaxCrankRpm(int maxCrankRpm) {
        this.maxCrankRpm = maxCrankRpm;
    }

    MetricType3 getIntervalType() {
        return intervalType;
    }

    void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    boolean isPending() {
        return pending;
    }

    void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    double getLatitude() {
        return latitude;
    }

    void setMaxStepsPerMinute(int maxStepsPerMinute) {
        this.maxStepsPerMinute = maxStepsPerMinute;
    }

    double getLongitude() {
        return longitude;
    }

    void setMaxTemperature(double maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    int getMaxCrankRpm() {
        return maxCrankRpm;
    }

    void setMinTemperature(double minTemperature) {
        this.minTemperature = minTemperature;
    }

    int getMaxHeartRate() {
        return maxHeartRate;
    }

    void setName(String name) {
        this.name = name;
    }

    int getMaxPower() {
        return maxPower;
    }

    void setIntervalCategory(WorkoutStepType intervalCategory) {
        this.intervalCategory = intervalCategory;
    }

    int getMaxStepsPerMinute() {
        return maxStepsPerMinute;
    }

    void setNsdStoppedTime(double nsdStoppedTime) {
        this.nsdStoppedTime = nsdStoppedTime;
    }

    double getMaxTemperature() {
        return maxTemperature;
    }

    void setOriginalIntervalType(MetricType3 originalIntervalType) {
        this.originalIntervalType = originalIntervalType;
    }

    double getMinTemperature() {
        return minTemperature;
    }

    void setPowerIntensity(double powerIntensity) {
        this.powerIntensity = powerIntensity;
    }

    String getName() {
        return name;
    }

    void setNormalizedPower(double normalizedPower) {
        this.normalizedPower = normalizedPower;
    }

    double getNsdStoppedTime() {
        return nsdStoppedTime;
    }

    void setPowerScore(int powerScore) {
        this.powerScore = powerScore;
    }

    MetricType3 getOriginalIntervalType() {
        return originalIntervalType;
    }

    void setPowerVariability(double powerVariability) {
        this.powerVariability = powerVariability;
    }

    double getPowerIntensity() {
        return powerIntensity;
    }

    void setIntervalRunTime(double intervalRunTime) {
        this.intervalRunTime = intervalRunTime;
    }

    double getNormalizedPower() {
        return normalizedPower;
    }

    void setSteps(int steps) {
        this.steps = steps;
    }

    int getPowerScore() {
        return powerScore;
    }

    void setStoppedTime(double stoppedTime) {
        this.stoppedTime = stoppedTime;
    }

    double getPowerVariability() {
        return powerVariability;
    }

    int getSteps() {
        return steps;
    }

    double getIntervalRunTime() {
        return intervalRunTime;
    }

    double getStoppedTime() {
        return stoppedTime;
    }

    void setAdjustedPower(int adjustedPower) {
        this.adjustedPower = adjustedPower;
    }

    void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    void setAscent(double ascent) {
        this.ascent = ascent;
    }

    void setAveragePace(double averagePace) {
        this.averagePace = averagePace;
    }

    void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    void setAvgCrankRpm(int avgCrankRpm) {
        this.avgCrankRpm = avgCrankRpm;
    }

    int getAdjustedPower() {
        return adjustedPower;
    }

    void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    double getAltitude() {
        return altitude;
    }

    void setAvgPower(int avgPower) {
        this.avgPower = avgPower;
    }

    double getAscent() {
        return ascent;
    }

    void setMinPower(int minPower) {
        this.minPower = minPower;
    }

    double getAveragePace() {
        return averagePace;
    }

    void setAvgStepsPerMinute(int avgStepsPerMinute) {
        this.avgStepsPerMinute = avgStepsPerMinute;
    }

    double getAverageSpeed() {
        return averageSpeed;
    }

    void setAvgTemperature(double avgTemperature) {
        this.avgTemperature = avgTemperature;
    }

    int getAvgCrankRpm() {
        return avgCrankRpm;
    }

    void setBeginDistanceOffset(double beginDistanceOffset) {
        this.beginDistanceOffset = beginDistanceOffset;
    }

    int getAvgHeartRate() {
        return avgHeartRate;
    }

    void setBeginTimeOffset(double beginTimeOffset) {
        this.beginTimeOffset = beginTimeOffset;
    }

    int getAvgPower() {
        return avgPower;
    }

    void setCalories(double calories) {
        this.calories = calories;
    }

    int getMinPower() {
        return minPower;
    }

    void setConfiguredDistance(double configuredDistance) {
        this.configuredDistance = configuredDistance;
    }

    int getAvgStepsPerMinute() {
        return avgStepsPerMinute;
    }

    void setConfiguredRunTime(double configuredRunTime) {
        this.configuredRunTime = configuredRunTime;
    }

    double getAvgTemperature() {
        return avgTemperature;
    }

    void setDescent(double descent) {
        this.descent = descent;
    }

    double getBeginDistanceOffset() {
        return beginDistanceOffset;
    }

    void setIntervalDistance(double intervalDistance) {
        this.intervalDistance = intervalDistance;
    }

    double getBeginTimeOffset() {
        return beginTimeOffset;
    }

    void setEndAscentOffset(double endAscentOffset) {
        this.endAscentOffset = endAscentOffset;
    }

    double getCalories() {
        return calories;
    }

    void setEndCaloriesOffset(double endCaloriesOffset) {
        this.endCaloriesOffset = endCaloriesOffset;
    }

    double getConfiguredDistance() {
        return configuredDistance;
    }

    void setEndDescentOffset(double endDescentOffset) {
        this.endDescentOffset = endDescentOffset;
    }

    double getConfiguredRunTime() {
        return configuredRunTime;
    }

    void setEndDistanceOffset(double endDistanceOffset) {
        this.endDistanceOffset = endDistanceOffset;
    }

    double getDescent() {
        return descent;
    }

    void setPowerWork(double powerWork) {
        this.powerWork = powerWork;
    }

    double getIntervalDistance() {
        return intervalDistance;
    }

    void setEndRunTimeOffset(double endRunTimeOffset) {
        this.endRunTimeOffset = endRunTimeOffset;
    }

    double getEndAscentOffset() {
        return endAscentOffset;
    }

    void setEndStepsOffset(int endStepsOffset) {
        this.endStepsOffset = endStepsOffset;
    }

    double getEndCaloriesOffset() {
        return endCaloriesOffset;
    }

    void setEndTimeOffset(double endTimeOffset) {
        this.endTimeOffset = endTimeOffset;
    }

    @Override
    public String toString() {
        // Each step takes the description built so far, so the order of the blocks below is the
        // order of the output.
        String description = "";
        if (infoType != RecordingPeriod.Invalid) {
            description = AppUtils.appendFormat(description, ", ",
                    "intervalInfoType=%s", infoType.toString());
        }
        // Index and count always print, e.g. index 2 of 5 gives intervalIndex=2/5, so the result
        // is never empty.
        description = AppUtils.appendFormat(description, ", ",
                "intervalIndex=%d/%d", intervalIndex, intervalCount);
        // Position values print as raw seconds or metres followed by a formatted form in
        // parentheses, and only when AppUtils accepts them as valid.
        if (AppUtils.isValidValue(atRunTime)) {
            description = AppUtils.appendFormat(description, ", ",
                    "atRunTime=%.1f(%s)", atRunTime,
                    TimeFormat.formatDuration(atRunTime, true));
        }
        if (AppUtils.isValidDistance(atDistance)) {
            description = AppUtils.appendFormat(description, ", ",
                    "atDistance=%.1f(%s)", atDistance,
                    AppUtils.formatDistance(AppUtils.distanceMeasure, atDistance,
                            false, true, true));
        }
        // Flags are appended through join as bare words, with no =value part.
        if (atEndInterval) {
            description = AppUtils.join(description, ", ",
                    "atEndInterval");
        }
        if (pending) {
            description = AppUtils.join(description, ", ",
                    "pending");
        }
        if (intervalType != MetricType3.None) {
            description = AppUtils.appendFormat(description, ", ",
                    "intervalType=%s", intervalType.toString());
        }
        if (originalIntervalType != MetricType3.None) {
            description = AppUtils.appendFormat(description, ", ",
                    "originalIntervalType=%s",
                    originalIntervalType.toString());
        }
        if (AppUtils.isNotEmpty(name)) {
            description = AppUtils.appendFormat(description, ", ",
                    "name=\"%s\"", name);
        }
        // The four time offsets always print, even at their starting value of 0.
        description = AppUtils.appendFormat(description, ", ",
                "beginTimeOffset=%.1f(%s)", beginTimeOffset,
                TimeFormat.formatDuration(beginTimeOffset, true));
        description = AppUtils.appendFormat(description, ", ",
                "endTimeOffset=%.1f(%s)", endTimeOffset,
                TimeFormat.formatDuration(endTimeOffset, true));
        description = AppUtils.appendFormat(description, ", ",
                "intervalRunTime=%.1f(%s)", intervalRunTime,
                TimeFormat.formatDuration(intervalRunTime, true));
        description = AppUtils.appendFormat(description, ", ",
                "endRunTimeOffset=%.1f(%s)", endRunTimeOffset,
                TimeFormat.formatDuration(endRunTimeOffset, true));

        // Configured and stopped times print only when above 0, so the constructor's zeros leave
        // them out.
        if (configuredRunTime > 0.0) {
            description = AppUtils.appendFormat(description, ", ",
                    "configuredRunTime=%.1f(%s)", configuredRunTime,
                    TimeFormat.formatDuration(configuredRunTime, true));
        }
        if (stoppedTime > 0.0) {
            description = AppUtils.appendFormat(description, ", ",
                    "stoppedTime=%.1f(%s)", stoppedTime,
                    TimeFormat.formatDuration(stoppedTime, true));
        }
        if (nsdStoppedTime > 0.0) {
            description = AppUtils.appendFormat(description, ", ",
                    "nsdStoppedTime=%.1f(%s)", nsdStoppedTime,
                    TimeFormat.formatDuration(nsdStoppedTime, true));
        }

        // The three distance fields always print, formatted with the unit set in
        // AppUtils.distanceMeasure; configuredDistance prints only when above 0.
        description = AppUtils.appendFormat(description, ", ",
                "intervalDistance=%.1f(%s)", intervalDistance,
                AppUtils.formatDistance(AppUtils.distanceMeasure, intervalDistance,
                        false, true, true));
        description = AppUtils.appendFormat(description, ", ",
                "beginDistanceOffset=%.1f(%s)", beginDistanceOffset,
                AppUtils.formatDistance(AppUtils.distanceMeasure, beginDistanceOffset,
                        false, true, true));
        description = AppUtils.appendFormat(description, ", ",
                "endDistanceOffset=%.1f(%s)", endDistanceOffset,
                AppUtils.formatDistance(AppUtils.distanceMeasure, endDistanceOffset,
                        false, true, true));
        if (configuredDistance > 0.0) {
            description = AppUtils.appendFormat(description, ", ",
                    "configuredDistance=%.1f(%s)", configuredDistance,
                    AppUtils.formatDistance(AppUtils.distanceMeasure, configuredDistance,
                            false, true, true));
        }

        // Speed and pace values at their starting -1 print only if the validity checks accept
        // them.
        if (AppUtils.isValidSpeed(averageSpeed)) {
            description = AppUtils.appendFormat(description, ", ",
                    "averageSpeed=%.1f(%s)", averageSpeed,
                    AppUtils.formatSpeed(AppUtils.distanceMeasure, averageSpeed, true));
        }
        if (AppUtils.isValidPace(averagePace)) {
            description = AppUtils.appendFormat(description, ", ",
                    "averagePace=%.1f(%s)", averagePace,
                    AppUtils.formatPace(AppUtils.distanceMeasure, averagePace, true));
        }
        if (AppUtils.isValidSpeed(fastestSpeed)) {
            description = AppUtils.appendFormat(description, ", ",
                    "fastestSpeed=%.1f(%s)", fastestSpeed,
                    AppUtils.formatSpeed(AppUtils.distanceMeasure, fastestSpeed, true));
        }
        if (AppUtils.isValidPace(fastestPace)) {
            description = AppUtils.appendFormat(description, ", ",
                    "fastestPace=%.1f(%s)", fastestPace,
                    AppUtils.formatPace(AppUtils.distanceMeasure, fastestPace, true));
        }

        // Ascent, descent, their end offsets and altitude always print, formatted with
        // formatElevation.
        description = AppUtils.appendFormat(description, ", ",
                "ascent=%.1f(%s)", ascent,
                AppUtils.formatElevation(AppUtils.distanceMeasure, ascent, true, true));
        description = AppUtils.appendFormat(description, ", ",
                "endAscentOffset=%.1f(%s)", endAscentOffset,
                AppUtils.formatElevation(AppUtils.distanceMeasure, endAscentOffset, true, true));
        description = AppUtils.appendFormat(description, ", ",
                "descent=%.1f(%s)", descent,
                AppUtils.formatElevation(AppUtils.distanceMeasure, descent, true, true));
        description = AppUtils.appendFormat(description, ", ",
                "endDescentOffset=%.1f(%s)", endDescentOffset,
                AppUtils.formatElevation(AppUtils.distanceMeasure, endDescentOffset, true, true));
        description = AppUtils.appendFormat(description, ", ",
                "location=(%s,%s)", AppUtils.formatCoordinate
                        (latitude, false),
                AppUtils.formatCoordinate(longitude, false));
        description = AppUtils.appendFormat(description, ", ",
                "altitude=%.1f(%s)", altitude,
                AppUtils.formatElevation(AppUtils.distanceMeasure, altitude, true, true));

        // Calories print as plain numbers with one decimal and no formatted form.
        description = AppUtils.appendFormat(description, ", ",
                "calories=%.1f", calories);
        description = AppUtils.appendFormat(description, ", ",
                "endCaloriesOffset=%.1f", endCaloriesOffset);

        if (AppUtils.isValidHeartRate(maxHeartRate)) {
            description = AppUtils.appendFormat(description, ", ",
                    "maxHeartRate=%d", maxHeartRate);
        }
        if (AppUtils.isValidHeartRate(avgHeartRate)) {
            description = AppUtils.appendFormat(description, ", ",
                    "avgHeartRate=%d", avgHeartRate);
        }
        // Crank rpm prints under the label maxCrankRPM and avgCrankRPM, and steps per minute below
        // under maxStepsPM and avgStepsPM.
        if (AppUtils.isValidCadence(maxCrankRpm)) {
            description = AppUtils.appendFormat(description, ", ",
                    "maxCrankRPM=%d", maxCrankRpm);
        }
        if (AppUtils.isValidCadence(avgCrankRpm)) {
            description = AppUtils.appendFormat(description, ", ",
                    "avgCrankRPM=%d", avgCrankRpm);
        }
        if (AppUtils.isValidStepCount(steps)) {
            description = AppUtils.appendFormat(description, ", ", "steps=%d", steps);
        }
        if (AppUtils.isValidStepCount(endStepsOffset)) {
            description = AppUtils.appendFormat(description, ", ",
                    "endStepsOffset=%d", endStepsOffset);
        }
        if (AppUtils.isValidStepCadence(maxStepsPerMinute)) {
            description = AppUtils.appendFormat(description, ", ",
                    "maxStepsPM=%d", maxStepsPerMinute);
        }
        if (AppUtils.isValidStepCadence(avgStepsPerMinute)) {
            description = AppUtils.appendFormat(description, ", ",
                    "avgStepsPM=%d", avgStepsPerMinute);
        }
        // Only max, average and adjusted power print here; minPower, normalizedPower and powerWork
        // never appear.
        if (AppUtils.isValidPower(maxPower)) {
            description = AppUtils.appendFormat(description, ", ",
                    "maxPower=%d", maxPower);
        }
        if (AppUtils.isValidPower(avgPower)) {
            description = AppUtils.appendFormat(description, ", ",
                    "avgPower=%d", avgPower);
        }
        if (AppUtils.isValidPower(adjustedPower)) {
            description = AppUtils.appendFormat(description, ", ",
                    "adjustedPower=%d", adjustedPower);
        }
        if (AppUtils.isValidPowerVariability(powerVariability)) {
            description = AppUtils.appendFormat(description, ", ",
                    "powerVariability=%.3f", powerVariability);
        }
        if (AppUtils.isValidPowerIntensity(powerIntensity)) {
            description = AppUtils.appendFormat(description, ", ",
                    "powerIntensity=%.3f", powerIntensity);
        }
        if (AppUtils.isValidPowerScore(powerScore)) {
            description = AppUtils.appendFormat(description, ", ",
                    "powerScore=%d", powerScore);
        }
        // Chooses the temperature unit passed to formatTemperature: 1 when
        // AppUtils.useCelsius is set, otherwise 0.
        int temperatureUnit = AppUtils.useCelsius ? 1 : 0;
        if (AppUtils.isValidTemperature(maxTemperature)) {
            description = AppUtils.appendFormat(description, ", ",
                    "maxTemp=%s", AppUtils.formatTemperature
                    (maxTemperature, temperatureUnit, true));
        }
        if (AppUtils.isValidTemperature(avgTemperature)) {
            description = AppUtils.appendFormat(description, ", ",
                    "avgTemp=%s", AppUtils.formatTemperature(avgTemperature,
                            temperatureUnit, true));
        }
        if (AppUtils.isValidTemperature(minTemperature)) {
            description = AppUtils.appendFormat(description, ", ",
                    "minTemp=%s", AppUtils.formatTemperature(minTemperature,
                            temperatureUnit, true));
        }

        return description;
    }

    double getEndDescentOffset() {
        return endDescentOffset;
    }

    double getEndDistanceOffset() {
        return endDistanceOffset;
    }

    void setFastestPace(double fastestPace) {
        this.fastestPace = fastestPace;
    }

    void setFastestSpeed(double fastestSpeed) {
        this.fastestSpeed = fastestSpeed;
    }

    double getPowerWork() {
        return powerWork;
    }

    void setIntervalInfoType(RecordingPeriod infoType) {
        this.infoType = infoType;
    }

    double getEndRunTimeOffset() {
        return endRunTimeOffset;
    }

    void setIntervalType(MetricType3 intervalType) {
        this.intervalType = intervalType;
    }

    int getEndStepsOffset() {
        return endStepsOffset;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    double getEndTimeOffset() {
        return endTimeOffset;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /** The balance is kept in minPower, as ActivityStatsList reads it. */
    void setPowerBalance(int powerBalance) {
        this.minPower = powerBalance;
    }

    /** The power output is kept in normalizedPower, as ActivityStatsList reads it. */
    void setPowerOutput(double powerOutput) {
        this.normalizedPower = powerOutput;
    }

    double getPowerOutput() {
        return normalizedPower;
    }

    /**
     * Stores into powerWork, so setPowerWork and this setter overwrite each other.
     */
    void setEndPowerOutputOffset(double endPowerOutputOffset) {
        this.powerWork = endPowerOutputOffset;
    }

    double getEndPowerOutputOffset() {
        return powerWork;
    }

    /**
     * Variability index and intensity factor share storage with powerVariability and
     * powerIntensity.
     */
    void setVariabilityIndex(double variabilityIndex) {
        this.powerVariability = variabilityIndex;
    }

    void setIntensityFactor(double intensityFactor) {
        this.powerIntensity = intensityFactor;
    }

    void setTrainingStressScore(double trainingStressScore) {
        // Math.round gives the nearest whole number, rounding halves up: 87.5 becomes 88 and 87.4
        // becomes 87, and the long result is cast to int.
        this.powerScore = (int) Math.round(trainingStressScore);
    }

    double getMinPace() {
        // getMinPace through getAvgPace are second names for getFastestPace, getFastestSpeed,
        // getAverageSpeed and getAveragePace.
        return fastestPace;
    }

    double getMaxSpeed() {
        return fastestSpeed;
    }

    double getAvgSpeed() {
        return averageSpeed;
    }

    double getAvgPace() {
        return averagePace;
    }

    int getMaxCadence() {
        // Cadence here means crank rpm; the step-based rates are read by getMaxStepRate and
        // getMaxRunCadence instead.
        return maxCrankRpm;
    }

    int getAvgCadence() {
        return avgCrankRpm;
    }

    int getMaxStepRate() {
        return maxStepsPerMinute;
    }

    int getAvgStepRate() {
        return avgStepsPerMinute;
    }

    int getMaxRunCadence() {
        return maxStepsPerMinute;
    }

    int getAvgRunCadence() {
        return avgStepsPerMinute;
    }

    int getAvgPowerBalance() {
        // Reads minPower, the field setPowerBalance writes.
        return minPower;
    }

    int getThresholdPower() {
        // Reads powerScore, the same field as getPowerScore and powerScore().
        return powerScore;
    }

    double getRunTime() {
        return intervalRunTime;
    }

    double getDistance() {
        return intervalDistance;
    }

    double getStartOffset() {
        // Returns the begin offset, while timeOffset() returns the end offset.
        return beginTimeOffset;
    }

    /** Run time plus stopped time: the span from the begin to the end offset. */
    double getElapsedTime() {
        // Example: a begin of 120.0 and an end of 420.0 give 300.0; nothing checks the order, so
        // an end before the begin gives a negative span.
        return endTimeOffset - beginTimeOffset;
    }

    double getTotalTime() {
        // Same value as getElapsedTime.
        return getElapsedTime();
    }

    double getPausedTime() {
        // Returns stoppedTime only; nsdStoppedTime has only its own getter.
        return stoppedTime;
    }

    MetricType3 getSplitTrigger() {
        return intervalType;
    }

    String name() {
        // The lower-camel methods from here on form a second, record-style read API over the same
        // fields, and each one just returns a field.
        return name;
    }

    double timeOffset() {
        // Returns the end offset of the interval, not its begin.
        return endTimeOffset;
    }

    double runTime() {
        return intervalRunTime;
    }

    double stoppedTime() {
        return stoppedTime;
    }

    double distance() {
        return intervalDistance;
    }

    double averageSpeed() {
        return averageSpeed;
    }

    double averagePace() {
        return averagePace;
    }

    double fastestSpeed() {
        return fastestSpeed;
    }

    double fastestPace() {
        return fastestPace;
    }

    double ascent() {
        return ascent;
    }

    double descent() {
        return descent;
    }

    double calories() {
        return calories;
    }

    int steps() {
        return steps;
    }

    int maxStepsPM() {
        return maxStepsPerMinute;
    }

    int avgStepsPM() {
        return avgStepsPerMinute;
    }

    int maxHeartRate() {
        return maxHeartRate;
    }

    int avgHeartRate() {
        return avgHeartRate;
    }

    int maxCycleCadence() {
        return maxCrankRpm;
    }

    int avgCycleCadence() {
        return avgCrankRpm;
    }

    int maxPower() {
        return maxPower;
    }

    int avgPower() {
        return avgPower;
    }

    int adjustedPower() {
        return adjustedPower;
    }

    int avgPowerBalance() {
        return minPower;
    }

    double powerOutput() {
        return normalizedPower;
    }

    double powerVariability() {
        return powerVariability;
    }

    double powerIntensity() {
        return powerIntensity;
    }

    int powerScore() {
        return powerScore;
    }

    double totalRunTime() {
        // Returns the end offsets rather than the interval's own run time and distance.
        return endRunTimeOffset;
    }

    double totalDistance() {
        return endDistanceOffset;
    }

    double latitude() {
        return latitude;
    }

    double longitude() {
        return longitude;
    }

    double altitude() {
        return altitude;
    }

    double minTemperature() {
        return minTemperature;
    }

    double avgTemperature() {
        return avgTemperature;
    }

    double maxTemperature() {
        return maxTemperature;
    }
}
