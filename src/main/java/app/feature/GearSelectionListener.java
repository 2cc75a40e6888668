/*
 * Callback contract handing implementers each gear selection change as it arrives.
 */
package app.feature;

public interface GearSelectionListener
{
    /**
     * Called with each new timestamped gear selection.
     */
    void onGearSelection(TimedGearSelection gearSelection);
}
