package app.fitness.machine;

/**
 * Notified when a workout data listener is attached.
 */
public interface ProgramNameListener {
    void onDataListenerSet(TimedProgramName workoutDataListener);
}
