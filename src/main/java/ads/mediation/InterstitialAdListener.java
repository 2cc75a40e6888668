/*
 * Receives interstitial adapter events (load, failure to load or to show, opening and closing),
 * with the adapter passed back on every call.
 */
package ads.mediation;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

import ads.AdError;

/**
 * Listener for {@link MediationInterstitialAdapter} events.
 */
@Deprecated
public interface InterstitialAdListener {

    /**
     * Load failure arrives as a bare int, while failure to show carries an AdError.
     */
    @Deprecated
    void onAdFailedToLoad(MediationInterstitialAdapter mediationAdapter, int i);

    void onAdFailedToShow(MediationInterstitialAdapter mediationAdapter, AdError error);

    void onAdClosed(MediationInterstitialAdapter mediationAdapter);

    void onAdOpened(MediationInterstitialAdapter mediationAdapter);

    void onAdLoaded(MediationInterstitialAdapter mediationAdapter);
}
