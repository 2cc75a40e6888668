package app.feature;

public interface HeartRateListener
{
    /**
     * Called with each new timestamped heart rate.
     */
    void onHeartRate(TimedHeartRate heartRate);
}
