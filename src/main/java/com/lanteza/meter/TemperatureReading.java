/*
 * Plain mutable holder for one reading, filled field by field with no checks.
 */
package com.lanteza.meter;

/**
 * One temperature reading of a run at a time offset, with the values derived for it: elevation
 * holds the run time at that offset (the offset itself without a curve), which limits are compared
 * against; distance holds the distance at that offset; stopBetween tells whether the run stopped
 * since the previous reading.
 */
final class TemperatureReading {
	float time;
	float temperature;
	float elevation;
	float distance;
	/**
	 * Starts false, as Java initialises boolean fields, until set.
	 */
	boolean stopBetween;
}
