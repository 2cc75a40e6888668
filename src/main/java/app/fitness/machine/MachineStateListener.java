package app.fitness.machine;

/**
 * Notified when a workout state listener is attached.
 */
public interface MachineStateListener {
    void onStateListenerSet(TimedMachineState workoutStateListener);
}
