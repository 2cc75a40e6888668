package app.feature;

public interface ModeCallback
{
    /**
     * The same mode and sensor arguments are passed when a mode is enabled and when it is
     * disabled.
     */
    void onEnabled(boolean b, AntControlMode mode, boolean sensor);
    void onDisabled(boolean b, AntControlMode mode, boolean sensor);
}
