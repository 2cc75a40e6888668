package app.fitness.machine;

/**
 * Notified when a workout data listener is attached.
 */
public interface DataListener {
    void onDataListenerSet(TimedProgramName workoutDataListener);
}
