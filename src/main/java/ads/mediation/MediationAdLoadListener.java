package ads.mediation;

import javax.annotation.ParametersAreNonnullByDefault;

import ads.AdError;

/**
 * Listener that is told when a mediated ad fails to load.
 */
@ParametersAreNonnullByDefault
public interface MediationAdLoadListener<MediationAdT, MediationAdCallbackT> {

    /**
     * Called with the error that made the mediated ad fail to load.
     */
    void onAdLoadFailed(AdError error);
}
