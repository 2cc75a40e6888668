package com.lanteza.meter;

/**
 * One heart rate reading of a run, with the values derived for it. distance holds the stored time
 * offset and time the time mapped through the run's curve; altitude holds the distance at that
 * offset, lapIndex the heart rate, speed the calories burnt so far and power the calories rate.
 */
final class HeartRateSample {
	float time;
	float distance;
	float altitude;
	short lapIndex;
	float speed;
	float power;
	boolean paused;
}
