/*
 * Callback contract through which fitness machine program names reach their consumer.
 */
package app.fitness.machine;

/**
 * Receives each program name record.
 */
public interface ProgramNameListener {
    void onProgramName(TimedProgramName programName);
}
