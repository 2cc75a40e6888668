package ads.mediation;

import com.google.android.gms.ads.VideoController;

/**
 * An interface implemented by objects which have a VideoController.
 */
public interface VideoControllerProvider {

    /**
     * Returns the controller for this object's video.
     */
    VideoController getVideoController();
}
