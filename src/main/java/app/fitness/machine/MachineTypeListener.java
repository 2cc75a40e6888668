/*
 * Callback contract through which fitness machine type records reach their consumer.
 */
package app.fitness.machine;

/**
 * Receives each machine type record.
 */
public interface MachineTypeListener {
    void onMachineType(TimedMachineType machineType);
}
