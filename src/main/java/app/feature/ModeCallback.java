package app.feature;

public interface ModeCallback
{
    /**
     * The same mode and sensor arguments are passed when a feature's state is read and when it is
     * set.
     */
    void onGetKickrFeature(boolean b, AntControlMode mode, boolean sensor);
    void onSetKickrFeature(boolean b, AntControlMode mode, boolean sensor);
}
