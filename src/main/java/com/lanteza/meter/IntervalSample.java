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
}
