/*
 * Receives native adapter events. A loaded ad can be reported in four ways: plain, with a template
 * id, with icons through a NativeAdItem, or as a NativeAdMapper carrying the ad's assets.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

import ads.AdError;
import nativeads.NativeAdItem;

/**
 * Listener for {@link MediationNativeAdapter} events.
 */
@Deprecated
public interface NativeAdListener {

    void onAdLoaded(MediationNativeAdapter mediationAdapter);

    void onAdOpened(MediationNativeAdapter mediationAdapter);

    void onAdClosed(MediationNativeAdapter mediationAdapter);

    void onAdLoadedWithTemplate(MediationNativeAdapter mediationAdapter, NativeAdItem options, String templateId);

    void onAdLoadedWithIcons(MediationNativeAdapter mediationAdapter, NativeAdItem options);

    void onAdLoadedWithMapper(MediationNativeAdapter mediationAdapter, NativeAdMapper mapper);

    /**
     * Failures carry an AdError rather than an int code.
     */
    void onAdFailedToLoad(MediationNativeAdapter mediationAdapter, AdError error);

    void onAdClicked(MediationNativeAdapter mediationAdapter);
}
