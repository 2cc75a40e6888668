package com.lanteza.meter;

/**
 * One temperature reading of a run, with the values derived for it: the elevation (or the time,
 * without an elevation curve) that limits are compared against, the distance at its time, and
 * whether the run stopped since the previous reading.
 */
final class RawSegment {
	float time;
	float temperature;
	float elevation;
	float distance;
	boolean stopBetween;
}
