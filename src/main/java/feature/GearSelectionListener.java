package feature;

/**
 * Receives gear selection changes.
 */
public interface GearSelectionListener {
    void onGearSelection(GearSelection data);
}
