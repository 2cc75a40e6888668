package app.fitness.machine;

/**
 * Details of one issue that a fitness machine reports for an uploaded item.
 */
public interface MachineIssue {
}
