package app.fitness.machine;

/**
 * Notified when a machine status listener is attached.
 */
public interface StatusListener {
    void onStatusListenerSet(TimedMachineType machineStatusListener);
}
