package app.btle;

public enum BtleAdapterState { BT_NOT_SUPPORTED, BTLE_ENABLED, BTLE_NOT_ENABLED, BTLE_NOT_SUPPORTED;
    public boolean isEnabled() {
        // True whenever the adapter supports low energy, whether or not it is switched on.
        return this == BTLE_ENABLED || this == BTLE_NOT_ENABLED;
    }
}
