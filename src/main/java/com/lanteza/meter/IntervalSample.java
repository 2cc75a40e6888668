package com.lanteza.meter;

/**
 * A plain record of values for one interval.
 */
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
    short steps;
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

    // One runInterval row, as RunIntervalLog reads it.
    byte intervalType;
    float timeOffset;
    float runTimeDelta;
    float distanceDelta;
    byte intervalNameId;
    String intervalName;
    byte origIntervalType;
    float importRunTime;
    float importStoppedTime;
    float importDistance;
    float importAscent;
    float importDescent;
    float importCalories;
    float importAvgSpeed;
    float importMaxSpeed;
    short importAvgHeartRate;
    short importMaxHeartRate;
    short importAvgCycleCadence;
    short importMaxCycleCadence;
    short importAvgPower;
    short importAvgPowerBalance;
    short importMaxPower;
    short importAvgStepCadence;
    short importMaxStepCadence;
    int importSteps;
}
