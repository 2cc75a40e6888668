/*
 * Stores each split value in a plain field with one getter and one setter, and computes or checks
 * nothing. Setters accept any value, so the code that fills a split must keep speed and pace, or
 * an interval and its end offset, consistent. Every field starts at zero or false except the three
 * temperatures, which start at -200 so an unfilled split reads as having no temperature.
 */
package com.lanteza.meter;

/**
 * One split of a run, built by RideSeries: time, distance, speed and pace, position, elevation,
 * calories, heart rate, cadence, power, steps and temperature between the split's start and end,
 * with the end offsets measured from the start of the run.
 */
final class ActivityMetrics {
    /**
     * False until set, and nothing in this class ties it to the other fields.
     */
    private boolean active;
    private int lapNumber;
    private double intervalRunTime;
    private double endRunTimeOffset;
    /**
     * Stopped time is kept in its own field; no getter here folds it into intervalRunTime or into
     * either end offset.
     */
    private double stoppedTime;
    private double endTimeOffset;
    /**
     * Position and altitude are single values, not ranges, so a split keeps only one point; which
     * point is up to the code that fills it.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Only the length and the end are stored, so the start is derived. For example,
     * endDistanceOffset 3000 with intervalDistance 1000 describes a split running from 2000 to
     * 3000 along the run.
     */
    private double intervalDistance;
    private double endDistanceOffset;
    /**
     * Speed and pace are set separately and neither setter derives the other, so a change to one
     * must be matched in the other by the caller.
     */
    private double averageSpeed;
    private double averagePace;
    private double fastestSpeed;
    private double fastestPace;
    /**
     * Ascent, descent and calories use the same pairing as distance: the split's own amount plus
     * its end offset from the start of the run.
     */
    private double ascent;
    private double endAscentOffset;
    private double descent;
    private double endDescentOffset;
    private double calories;
    private double endCaloriesOffset;
    /**
     * Heart rate, cadence and power are ints, so a fractional average must be converted before it
     * reaches the setter. Zero is also what an unset value reads as, so a real zero cannot be told
     * from missing data here.
     */
    private int maxHeartRate;
    private int avgHeartRate;
    private int maxCrankRpm;
    private int avgCrankRpm;
    private int maxPower;
    private int avgPower;
    private int normalizedPower;
    private int powerBalance;
    /**
     * Among the power fields, only power output has an end offset, which pairs it with a run total
     * in the same way as distance.
     */
    private double powerOutput;
    private double endPowerOutputOffset;
    /**
     * Variability index and intensity factor are doubles and the training stress score is an int;
     * all three are stored as given, with no link to the power fields above.
     */
    private double variabilityIndex;
    private double intensityFactor;
    private int trainingStressScore;
    /**
     * Steps keep both the split count and its end offset as ints, unlike the double pairs above.
     */
    private int steps;
    private int endStepsOffset;
    private int maxStepsPerMinute;
    private int avgStepsPerMinute;
    // -200 marks no temperature, as RideSeries sets it when its source has none.
    private double maxTemperature = -200.0;
    /**
     * Getters return -200 until a setter runs, so code that averages or compares temperatures
     * across splits must skip that value first.
     */
    private double avgTemperature = -200.0;
    private double minTemperature = -200.0;

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    int getLapNumber() {
        return lapNumber;
    }

    void setLapNumber(int lapNumber) {
        this.lapNumber = lapNumber;
    }

    double getIntervalRunTime() {
        return intervalRunTime;
    }

    void setIntervalRunTime(double intervalRunTime) {
        this.intervalRunTime = intervalRunTime;
    }

    double getEndRunTimeOffset() {
        return endRunTimeOffset;
    }

    void setEndRunTimeOffset(double endRunTimeOffset) {
        this.endRunTimeOffset = endRunTimeOffset;
    }

    double getStoppedTime() {
        return stoppedTime;
    }

    void setStoppedTime(double stoppedTime) {
        this.stoppedTime = stoppedTime;
    }

    double getEndTimeOffset() {
        return endTimeOffset;
    }

    void setEndTimeOffset(double endTimeOffset) {
        this.endTimeOffset = endTimeOffset;
    }

    double getLatitude() {
        return latitude;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    double getLongitude() {
        return longitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    double getAltitude() {
        return altitude;
    }

    void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    double getIntervalDistance() {
        return intervalDistance;
    }

    void setIntervalDistance(double intervalDistance) {
        this.intervalDistance = intervalDistance;
    }

    double getEndDistanceOffset() {
        return endDistanceOffset;
    }

    void setEndDistanceOffset(double endDistanceOffset) {
        this.endDistanceOffset = endDistanceOffset;
    }

    double getAverageSpeed() {
        return averageSpeed;
    }

    void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    double getAveragePace() {
        return averagePace;
    }

    void setAveragePace(double averagePace) {
        this.averagePace = averagePace;
    }

    double getFastestSpeed() {
        return fastestSpeed;
    }

    void setFastestSpeed(double fastestSpeed) {
        this.fastestSpeed = fastestSpeed;
    }

    double getFastestPace() {
        return fastestPace;
    }

    void setFastestPace(double fastestPace) {
        this.fastestPace = fastestPace;
    }

    double getAscent() {
        return ascent;
    }

    void setAscent(double ascent) {
        this.ascent = ascent;
    }

    double getEndAscentOffset() {
        return endAscentOffset;
    }

    void setEndAscentOffset(double endAscentOffset) {
        this.endAscentOffset = endAscentOffset;
    }

    double getDescent() {
        return descent;
    }

    void setDescent(double descent) {
        this.descent = descent;
    }

    double getEndDescentOffset() {
        return endDescentOffset;
    }

    void setEndDescentOffset(double endDescentOffset) {
        this.endDescentOffset = endDescentOffset;
    }

    double getCalories() {
        return calories;
    }

    void setCalories(double calories) {
        this.calories = calories;
    }

    double getEndCaloriesOffset() {
        return endCaloriesOffset;
    }

    void setEndCaloriesOffset(double endCaloriesOffset) {
        this.endCaloriesOffset = endCaloriesOffset;
    }

    int getMaxHeartRate() {
        return maxHeartRate;
    }

    void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    int getAvgHeartRate() {
        return avgHeartRate;
    }

    void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    int getMaxCrankRpm() {
        return maxCrankRpm;
    }

    void setMaxCrankRpm(int maxCrankRpm) {
        this.maxCrankRpm = maxCrankRpm;
    }

    int getAvgCrankRpm() {
        return avgCrankRpm;
    }

    void setAvgCrankRpm(int avgCrankRpm) {
        this.avgCrankRpm = avgCrankRpm;
    }

    int getMaxPower() {
        return maxPower;
    }

    void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    int getAvgPower() {
        return avgPower;
    }

    void setAvgPower(int avgPower) {
        this.avgPower = avgPower;
    }

    int getNormalizedPower() {
        return normalizedPower;
    }

    void setNormalizedPower(int normalizedPower) {
        this.normalizedPower = normalizedPower;
    }

    int getPowerBalance() {
        return powerBalance;
    }

    void setPowerBalance(int powerBalance) {
        this.powerBalance = powerBalance;
    }

    double getPowerOutput() {
        return powerOutput;
    }

    void setPowerOutput(double powerOutput) {
        this.powerOutput = powerOutput;
    }

    double getEndPowerOutputOffset() {
        return endPowerOutputOffset;
    }

    void setEndPowerOutputOffset(double endPowerOutputOffset) {
        this.endPowerOutputOffset = endPowerOutputOffset;
    }

    double getVariabilityIndex() {
        return variabilityIndex;
    }

    void setVariabilityIndex(double variabilityIndex) {
        this.variabilityIndex = variabilityIndex;
    }

    double getIntensityFactor() {
        return intensityFactor;
    }

    void setIntensityFactor(double intensityFactor) {
        this.intensityFactor = intensityFactor;
    }

    int getTrainingStressScore() {
        return trainingStressScore;
    }

    void setTrainingStressScore(int trainingStressScore) {
        this.trainingStressScore = trainingStressScore;
    }

    int getSteps() {
        return steps;
    }

    void setSteps(int steps) {
        this.steps = steps;
    }

    int getEndStepsOffset() {
        return endStepsOffset;
    }

    void setEndStepsOffset(int endStepsOffset) {
        this.endStepsOffset = endStepsOffset;
    }

    int getMaxStepsPerMinute() {
        return maxStepsPerMinute;
    }

    void setMaxStepsPerMinute(int maxStepsPerMinute) {
        this.maxStepsPerMinute = maxStepsPerMinute;
    }

    int getAvgStepsPerMinute() {
        return avgStepsPerMinute;
    }

    void setAvgStepsPerMinute(int avgStepsPerMinute) {
        this.avgStepsPerMinute = avgStepsPerMinute;
    }

    double getMaxTemperature() {
        return maxTemperature;
    }

    void setMaxTemperature(double maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    double getAvgTemperature() {
        return avgTemperature;
    }

    void setAvgTemperature(double avgTemperature) {
        this.avgTemperature = avgTemperature;
    }

    double getMinTemperature() {
        return minTemperature;
    }

    /**
     * Setting -200 makes the minimum read as absent again, because nothing tells an explicit -200
     * apart from the default.
     */
    void setMinTemperature(double minTemperature) {
        this.minTemperature = minTemperature;
    }
}
