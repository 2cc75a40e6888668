/*
 * Receives banner adapter events (load, failed load with an AdError, open, close, leaving the
 * application and named app events), each call passing back the adapter that raised it.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

import ads.AdError;

/**
 * Listener for {@link MediationBannerAdapter} events.
 */
@Deprecated
public interface BannerAdListener {

    void onAdLoaded(MediationBannerAdapter mediationAdapter);

    void onAdOpened(MediationBannerAdapter mediationAdapter);

    void onAdClosed(MediationBannerAdapter mediationAdapter);

    void onAdFailedToLoad(MediationBannerAdapter mediationAdapter, AdError error);

    void onAdLeftApplication(MediationBannerAdapter mediationAdapter);

    void onAppEvent(MediationBannerAdapter adapter, String name, String data);
}
