package app.fitness.machine;

/**
 * Notified when a workout state listener is attached.
 */
public interface ConnectionListener {
    void onStateListenerSet(TimedMachineState workoutStateListener);
}
