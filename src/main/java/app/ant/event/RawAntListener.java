package app.ant.event;

/**
 * Told of each raw ANT data page.
 */
public interface RawAntListener {

    /**
     * Each call carries one page as it came from the device.
     */
    void onRawAntEvent(RawAntEvent event);
}
