package app.fitness.machine;

/**
 * A fitness machine measurement: the value of each field that the machine reports.
 */
public interface Measurement {

    /**
     * @return the field's value, or null when the machine has not reported it
     */
    Object getValue(DataField field);
}
