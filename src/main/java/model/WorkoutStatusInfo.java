package model;

/**
 * The status of a workout on a head unit.
 */
public interface WorkoutStatusInfo {
}
