/*
 * Contract for a single sample record: activity flag, time, position, altitude, distance, speed,
 * GPS accuracy, temperature, grade, cadence and running dynamics, pedaling smoothness and torque
 * effectiveness, heart rate, hemoglobin, power, balance, battery state and developer fields. Most
 * values are nullable boxed types, but isActive and getTimeMs are primitives, so every record must
 * supply both. Position is given as raw integers rather than degrees.
 */
package com.ralrevio.crux.fit;

public interface ICruxFitRecordMesg {

    //
    // Metadata
    //

    boolean isActive();

    long getTimeMs();

    //
    // Position
    //

    Integer getPositionLat();

    Integer getPositionLong();

    //
    // Altitude
    //

    Float getAltitude();

    Float getDistance();

    //
    // Speed
    //

    Float getSpeed();

    //
    // Environment
    //

    Short getGpsAccuracy();

    /**
     * Byte is signed, so the temperature can go below zero.
     */
    Byte getTemperature();

    //
    // Grade
    //

    Float getGrade();

    //
    // Cadence
    //

    Short getCadence();

    Float getVerticalOscillation();

    Float getStanceTime();

    //
    // Leg Pedaling
    //

    Float getLeftPedalSmoothness();

    Float getRightPedalSmoothness();

    Float getCombinedPedalSmoothness();

    Float getLeftTorqueEffectiveness();

    Float getRightTorqueEffectiveness();

    //
    // Heart Rate
    //

    Short getHeartRate();

    //
    // Hemoglobin
    //

    Float getTotalHemoglobinConc();

    Float getSaturatedHemoglobinPercent();

    //
    // Power
    //

    Integer getPower();

    Short getLeftRightBalance();

    //
    // Battery
    //

    Float getBatterySoc();

    //
    // CruxFit Fields
    //

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();
}
