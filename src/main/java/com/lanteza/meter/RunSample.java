/*
 * A mutable record of one run sample: distance, power, altitude, time, speed, lap index and pause
 * state.
 */
package com.lanteza.meter;

final class RunSample {
    float distance;
    float power;
    float altitude;
    float time;
    float speed;
    short lapIndex;
    boolean paused;
}
