package feature;

/**
 * Receives cadence readings from a fitness machine.
 */
public interface GenericCadenceListener {
    /**
     * Called with each cadence reading the machine reports.
     */
    void onGenericCadence(GenericCadence data);
}
