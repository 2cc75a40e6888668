/*
 * Pairs a mediation ad configuration with a Bundle of extras; both are set once in the constructor
 * and never reassigned.
 */
package ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;

public class AdapterHolder {

    private final MediationAdConfiguration adapterConfig;

    private final Bundle extras;

    public AdapterHolder(MediationAdConfiguration config, Bundle extras) {
        this.adapterConfig = config;
        this.extras = extras;
    }
}
