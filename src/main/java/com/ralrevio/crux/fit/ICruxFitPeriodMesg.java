/*
 * Shared metric contract extended by the lap and session interfaces. It exposes totals, averages
 * and extremes for distance, time, speed, altitude, grade, temperature, energy, cadence, heart
 * rate, power and hemoglobin, mostly as nullable boxed values. Heart-rate and power zone times are
 * read by an int zone argument alongside a primitive count method. Hemoglobin values take a device
 * index.
 */
package com.ralrevio.crux.fit;

public interface ICruxFitPeriodMesg {

    //
    // Distance
    //

    Float getTotalDistance();

    //
    // Time
    //

    Float getTotalElapsedTime();

    Float getTotalMovingTime();

    Float getTotalTimerTime();

    //
    // Speed
    //

    Float getAvgSpeed();

    Float getMaxSpeed();

    //
    // Altitude
    //

    Float getAvgAltitude();

    Float getMaxAltitude();

    Float getMinAltitude();

    Integer getTotalAscent();

    Integer getTotalDescent();

    //
    // Grade
    //

    Float getAvgGrade();

    Float getMaxPosGrade();

    Float getMaxNegGrade();

    //
    // Temperature
    //

    Byte getAvgTemperature();

    Byte getMaxTemperature();

    //
    // Energy
    //

    Integer getTotalCalories();

    Long getTotalWork();

    //
    // Cadence
    //

    Short getAvgCadence();

    Short getMaxCadence();

    Short getAvgRunningCadence();

    Short getMaxRunningCadence();

    //
    // Heart Rate
    //

    Short getAvgHeartRate();

    Short getMaxHeartRate();

    Short getMinHeartRate();

    /**
     * Unlike the boxed metrics around it, this count is a primitive int and cannot be null.
     */
    int getNumTimeInHrZone();

    Float getTimeInHrZone(int zone);

    //
    // Power
    //

    Integer getAvgPower();

    Integer getMaxPower();

    Integer getNormalizedPower();

    Integer getLeftRightBalance();

    int getNumTimeInPowerZone();

    Float getTimeInPowerZone(int zone);

    //
    // Hemoglobin
    //

    Float getMaxTotalHemoglobinConc(int devIndex);

    Float getMinTotalHemoglobinConc(int devIndex);

    Float getAvgTotalHemoglobinConc(int devIndex);

    Float getMaxSaturatedHemoglobinPercent(int devIndex);

    Float getMinSaturatedHemoglobinPercent(int devIndex);

    Float getAvgSaturatedHemoglobinPercent(int devIndex);
}
