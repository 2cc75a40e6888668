package app.feature;

public interface ModeCallback
{
    /**
     * The same mode and sensor arguments are passed when a feature's state is read and when it is
     * set.
     */
    void onGetKickrFeature(boolean success, AntControlMode mode, boolean enabled);
    void onSetKickrFeature(boolean success, AntControlMode mode, boolean enabled);
}
