package app.feature;

/**
 * Receives each power value.
 */
public interface PowerSink {
    void onPower(PowerListener powerListener);
}
