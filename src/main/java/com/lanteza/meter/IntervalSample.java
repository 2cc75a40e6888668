/*
 * Plain mutable record for one interval with no behaviour: code in the package sets and reads the
 * fields directly, and any field left unset keeps Java's default of 0, null or false.
 */
package com.lanteza.meter;

final class IntervalSample {
    String label;
    int index;
    float averageRate;
    float averageSpeed;
    float calories;
    float distance;
    float duration;
    short reps;
    float startTime;
    float endTime;
    short sets;
    short heartRateMin;
    short heartRateMax;
    short strokes;
    int steps;
    short cadence;
    float ascent;
    float minRate;
    float maxRate;
    float maxSpeed;
    short laps;
    short rounds;
    byte zone;
    byte level;
    byte flags;

    // One runInterval row, as RunIntervalLog reads it into the fields above and these.
    byte typeCode;
    byte originalTypeCode;
    byte categoryCode;
    String name;
    float configuredRunTime;
    float configuredDistance;
    float runTime;
    float stoppedTime;
    float descent;
    float fastestSpeed;
    short avgHeartRate;
    short maxHeartRate;
    short avgCrankRpm;
    short maxCrankRpm;
    short avgPower;
    short powerBalance;
    short maxPower;
    short avgStepsPerMinute;
    short maxStepsPerMinute;
}
