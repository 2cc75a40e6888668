/*
 * Mediation configuration that forwards the common request settings to MediationAdConfiguration
 * and additionally keeps an ad payload of type zzbls.
 */
package ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;

import com.google.android.gms.internal.ads.zzbls;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Adapter configuration that also carries an ad payload.
 */
@ParametersAreNonnullByDefault
public class RewardedAdapterConfig extends MediationAdConfiguration {

    /**
     * Set once in the constructor and held only here; the parent never receives it.
     */
    private final zzbls adPayload;

    /**
     * The payload comes last and is the one argument not passed to super.
     */
    public RewardedAdapterConfig(Context context, String serverParameterString, Bundle networkExtras, Bundle serverParameters, boolean isTesting, Location location, int gender, int bannerHeight, String contentUrl, String adUnitId, zzbls adPayload) {
        super(context, serverParameterString, networkExtras, serverParameters, isTesting, location, gender, bannerHeight, contentUrl, adUnitId);
        this.adPayload = adPayload;
    }
}
