package app.fitness.machine;

/**
 * The simulation settings ranges that an indoor bike reports.
 */
public interface SimSettings {
}
