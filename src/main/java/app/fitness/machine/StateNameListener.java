/*
 * Callback contract through which fitness machine state names reach their consumer.
 */
package app.fitness.machine;

/**
 * Receives the fitness machine's state name data.
 */
public interface StateNameListener {
    void onStateNameData(TimedStateName stateName);
}
