/*
 * Workout control commands; unlike SessionCommand, this set includes RESUME.
 */
package app.fitness.machine;

public enum WorkoutCommand {
    START,
    PAUSE,
    RESUME,
    STOP;
}
