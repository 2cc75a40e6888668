package com.lanteza.meter;

/**
 * Per-point altitude fields of a run's altitude track, with whether the run was paused before the point.
 */
final class ElevationSample
{
    /**
     * Plain mutable fields with no checks; callers fill and read them directly.
     */
    float time;
    float smoothedAltitude;
    float altitude;
    float adjustedAltitude;
    float cumulativeClimb;
    float distance;
    float descent;
    float longAltitude;
    float climbSpeed;
    float grade;
    float distanceDelta;
    boolean isPaused;
}
