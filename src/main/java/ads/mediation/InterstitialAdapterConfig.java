/*
 * Interstitial configuration with no state of its own; its constructor forwards each argument, in
 * the same order, to MediationAdConfiguration.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Adapter configuration for interstitial ads.
 */
@ParametersAreNonnullByDefault
public class InterstitialAdapterConfig extends MediationAdConfiguration {

    /**
     * Takes a bannerHeight even for interstitials and passes it through unchanged to the parent.
     */
    public InterstitialAdapterConfig(Context context, String serverParameterString, Bundle networkExtras, Bundle serverParameters, boolean isTesting, Location location, int gender, int bannerHeight, String contentUrl, String adUnitId) {
        super(context, serverParameterString, networkExtras, serverParameters, isTesting, location, gender, bannerHeight, contentUrl, adUnitId);
    }
}
