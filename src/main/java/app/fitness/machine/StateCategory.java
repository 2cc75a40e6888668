/*
 * Coarse groups that MachineState.getCategory maps each state into.
 */
package app.fitness.machine;

public enum StateCategory {
    STOPPED,
    ACTIVE,
    PAUSED,
    UNKNOWN;
}
