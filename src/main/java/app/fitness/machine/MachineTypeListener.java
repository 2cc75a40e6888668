package app.fitness.machine;

/**
 * Notified when a machine status listener is attached.
 */
public interface MachineTypeListener {
    void onStatusListenerSet(TimedMachineType machineStatusListener);
}
