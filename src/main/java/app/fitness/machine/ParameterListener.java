/*
 * Receives each measurement update during a workout.
 */
package app.fitness.machine;

public interface ParameterListener {
    void onWorkoutUpdate(Measurement measurement);
}
