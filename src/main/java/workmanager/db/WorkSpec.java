/*
 * Holds one unit of work as stored: an id, a worker class name, an optional input merger class
 * name, input data, an initial delay, constraints and an expedited flag. WorkManagerImpl resolves
 * workerClassName with Class.forName and reads initialDelay in milliseconds.
 */
package workmanager.db;

import androidx.work.Data;

import work.jobs.Constraints;

/**
 * The stored description of one unit of work: its id, worker class, input and constraints.
 */
public class WorkSpec {
    public String id;
    public String workerClassName;
    public String inputMergerClassName;
    public Data input = Data.EMPTY;
    public long initialDelay;
    /**
     * Input and constraints start as Data.EMPTY and Constraints.DEFAULT, so a spec built with the
     * two-argument constructor never holds null here.
     */
    public Constraints constraints = Constraints.DEFAULT;
    public boolean expedited;

    public WorkSpec(String id, String workerClassName) {
        this.id = id;
        this.workerClassName = workerClassName;
    }

    public WorkSpec(WorkSpec other) {
        id = other.id;
        workerClassName = other.workerClassName;
        inputMergerClassName = other.inputMergerClassName;
        // The copy holds its own Data and Constraints objects built from the other spec's, rather
        // than the same references.
        input = new Data(other.input);
        initialDelay = other.initialDelay;
        constraints = new Constraints(other.constraints);
        expedited = other.expedited;
    }
}
