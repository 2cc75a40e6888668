/*
 * Banner configuration that hands every request setting unchanged to the MediationAdConfiguration
 * constructor and keeps only the ad listener for itself.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;

import com.google.android.gms.ads.AdListener;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Adapter configuration for banner ads.
 */
@ParametersAreNonnullByDefault
public class BannerAdapterConfig extends MediationAdConfiguration {

    /**
     * Held only by this subclass; the parent configuration never receives it.
     */
    private final AdListener listener;

    /**
     * Arguments reach super in the parent's exact order, with the listener taken out before the
     * final adUnitId.
     */
    public BannerAdapterConfig(Context context, String serverParameterString, Bundle networkExtras, Bundle serverParameters, boolean isTesting, Location location, int gender, int bannerHeight, String contentUrl, AdListener listener, String adUnitId) {
        super(context, serverParameterString, networkExtras, serverParameters, isTesting, location, gender, bannerHeight, contentUrl, adUnitId);
        this.listener = listener;
    }
}
