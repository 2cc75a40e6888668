package model;

/**
 * One sample of a workout: the values in force at a time.
 */
public interface WorkoutSample {
}
