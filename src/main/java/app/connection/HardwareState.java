package app.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * App: The current state of the Android Hardware. Determines what features are currently available on the device.
 */
public enum HardwareState {

    /** Hardware is enabled and ready for use */
    HARDWARE_READY(0),

    /** Hardware is not supported */
    HARDWARE_NOT_SUPPORTED(1),

    /** Hardware is not enabled */
    HARDWARE_NOT_ENABLED(2);

    /**
     * Cached once, because values() returns a new array copy on every call.
     */
    @NonNull
    public static final HardwareState[] ALL_STATES = HardwareState.values();

    private final byte code;

    private HardwareState(int code) {
        // Codes are stored as a byte, so they must stay within -128..127 to round-trip through
        // fromCode.
        this.code = (byte) code;
    }

    @Nullable
    public static HardwareState fromCode(int code) {
        // A linear scan is enough for three entries; an unknown code returns null.
        for (HardwareState s : ALL_STATES)
            if (s.code == code)
                return s;
        return null;
    }

    /**
     * A disabled state still counts as supported; only HARDWARE_NOT_SUPPORTED is excluded.
     */
    public boolean isSupported()    { return this != HARDWARE_NOT_SUPPORTED; }
    public boolean isReady()        { return this == HARDWARE_READY; }
}
