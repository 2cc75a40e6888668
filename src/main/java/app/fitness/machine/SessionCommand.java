/*
 * Start, pause and stop commands for a machine session.
 */
package app.fitness.machine;

public enum SessionCommand {
    START,
    PAUSE,
    STOP;
}
