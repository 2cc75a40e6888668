/*
 * Enumerates the transports that sensors can arrive through, each with a fixed integer code, a log
 * name and family tests. The static block checks at class load that no two constants share a code,
 * and fails with an AssertionError if they do.
 */
package app.connection;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.logging.Logger;

/**
 * App: Transport Type.
 */
public enum  TransportType {

    /**
     * Bluetooth Low Energy
     */
    BTLE(0),

    /**
     * ANT
     */
    ANT(1),

    /**
     * GPS
     */
    GPS(2),

    /**
     * Simulated devices
     */
    SIM(3),

    /**
     * Internal sensors of the Android device
     */
    INTERNAL(4),

    /**
     * ANT - Shimano
     */
    ANT_SHIMANO(5),

    /**
     * ANT - Pioneer
     */
    ANT_PIONEER(6);

    @NonNull
    public static final TransportType[] ALL_TYPES = TransportType.values();

    @NonNull
    private static SparseArray<TransportType> BY_CODE = new SparseArray<>();

    static {
        for (TransportType i : ALL_TYPES) {
            if (BY_CODE.indexOfKey(i.code) >= 0)
                throw new AssertionError("Non unique code");
            // Keyed by code, so for example code 5 maps to ANT_SHIMANO.
            BY_CODE.put(i.code, i);
        }
    }

    private final int code;

    TransportType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        // Every constant has a case, so the fallback below is reached only by a constant added
        // without one; note that ANT_PIONEER yields "PIONEER", not its constant name.
        switch (this) {
            case BTLE:          return "BTLE";
            case ANT:           return "ANT";
            case GPS:           return "GPS";
            case SIM:           return "SIM";
            case INTERNAL:      return "INTERNAL";
            case ANT_SHIMANO:   return "ANT_SHIMANO";
            case ANT_PIONEER:   return "PIONEER";
        }
        Logger.logAssert(this);
        return "UNKNOWN_" + this;
    }

    /**
     * Return true for all ANT transports
     */
    public boolean isAntFamily() {
        // Three constants count as ANT: ANT, ANT_SHIMANO and ANT_PIONEER.
        return this == TransportType.ANT || this == TransportType.ANT_SHIMANO  || this == TransportType.ANT_PIONEER;
    }

    public boolean isShimano() {
        return this == TransportType.ANT_SHIMANO;
    }

    public boolean isBtle() {
        return this == BTLE;
    }

    public boolean isSim() {
        return this == SIM;
    }

}
