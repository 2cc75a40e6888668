package ads.mediation;

import java.util.Map;

import nativeads.NativeAdOptions;
import com.google.android.gms.ads.VideoOptions;

/**
 * Request parameters with additional options for mediation ad network adapters.
 */
@Deprecated
public interface ExtendedAdRequestParams extends AdRequestParams {


    /**
     * Whether the request uses reward settings.
     */
    boolean isUsingRewardSettings();

    /**
     * Gets the video options of the request.
     */
    VideoOptions getVideoOptions();

    /**
     * Whether the app handles clicks itself.
     */
    boolean isCustomClickHandler();

    /**
     * Returns native ad options despite the name.
     */
    @Deprecated
    NativeAdOptions getAdSize();


    /**
     * Returns a map of extra service values.
     */
    Map getServiceExtras();

}
