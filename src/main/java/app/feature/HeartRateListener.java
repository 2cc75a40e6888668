package app.feature;

public interface HeartRateListener
{
    /**
     * Called with each new timestamped gear selection.
     */
    void onGearSelection(TimedGearSelection gearSelection);
}
