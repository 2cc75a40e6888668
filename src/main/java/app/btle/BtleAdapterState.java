package app.btle;

public enum BtleAdapterState { BT_NOT_SUPPORTED, BTLE_ENABLED, BTLE_NOT_ENABLED, BTLE_NOT_SUPPORTED;
    public boolean isEnabled() {
        // True only when the adapter supports low energy and is switched on.
        return this == BTLE_ENABLED;
    }
}
