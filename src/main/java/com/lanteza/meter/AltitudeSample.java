/*
 * Mutable per-sample record: a time, raw and derived altitudes, climb, distance, descent, climb
 * speed and grade.
 */
package com.lanteza.meter;

final class AltitudeSample
{
    float time;
    int smoothedAltitude;
    float altitude;
    float adjustedAltitude;
    float cumulativeClimb;
    float distance;
    float descent;
    short longAltitude;
    float climbSpeed;
    short grade;
    boolean distanceDelta;
}
