package ads.mediation;

import android.os.Bundle;

import ads.MessageDialog;

/**
 * Pairs an adapter config with its extras bundle; both are fixed at construction.
 */
public class AdapterHolder {

    private final MessageDialog adapterConfig;

    private final Bundle extras;

    public AdapterHolder(MessageDialog config, Bundle extras) {
        this.adapterConfig = config;
        this.extras = extras;
    }
}
