/*
 * Maps each connection state to a fixed integer code and back, with helpers that test for a single
 * state. The static block builds the code-to-state lookup from ALL_STATES once at class load, and
 * fromCode reads it.
 */
package app.connection;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.logging.Logger;

/**
 * App: Generic connection state (used by all sensors).
 */
public enum ConnectionState {

    DISCONNECTED(0),

    CONNECTING(1),

    CONNECTED(2),

    DISCONNECTING(3);

    @NonNull
    public static final ConnectionState[] ALL_STATES = ConnectionState.values();

    private final int code;

    private ConnectionState(int code) {
        this.code = code;
    }

    private static SparseArray<ConnectionState> BY_CODE = new SparseArray<>();

    static {
        for (ConnectionState i : ALL_STATES) {
            // A repeated code is only logged, and the later constant then replaces the earlier one
            // in the lookup.
            if (BY_CODE.indexOfKey(i.code) >= 0)
                Logger.logAssert("Non unique code " + i.code);
            BY_CODE.put(i.code, i);
        }
    }

    @Nullable
    public static ConnectionState fromCode(int code) {
        // Returns null for any code outside 0..3.
        return BY_CODE.get(code);
    }

    public int getCode() {
        return code;
    }


    //
    // Helpers
    //


    public boolean isConnected() {
        return this == CONNECTED;
    }

    public boolean isDisconnected() {
        return this == DISCONNECTED;
    }

    public boolean isDisconnecting() {
        return this == DISCONNECTING;
    }


}
