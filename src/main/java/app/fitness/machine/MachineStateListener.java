/*
 * Callback contract through which fitness machine state records reach their consumer.
 */
package app.fitness.machine;

/**
 * Receives each machine state record.
 */
public interface MachineStateListener {
    void onMachineState(TimedMachineState machineState);
}
