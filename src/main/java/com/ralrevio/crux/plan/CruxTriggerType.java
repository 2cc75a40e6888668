/*
 * Names the trigger kinds sent to the native engine through CruxPlanManager.setValue, each with a
 * fixed integer code; codes 1 and 3 have no constant. fromCode searches VALUES linearly and
 * returns null or the fallback for an unknown code, so fromCode(3, NONE) gives NONE.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.Nullable;

/**
 * These set what triggers moving from 1 interval to the next
 */
public enum CruxTriggerType {
    NONE(0),
    MESG_DURATION_SEC(2),
    MESG_DISTANCE_M(4),
    ACTIVE(5),
    DELTA_DURATION_SEC(6),
    DELTA_DISTANCE_M(7),
    ;

    /**
     * Cached once, so lookups do not allocate a new array from values() on each call.
     */
    public static final CruxTriggerType[] VALUES = CruxTriggerType.values();

    public static CruxTriggerType fromCode(int code, CruxTriggerType fallback) {
        final CruxTriggerType result = fromCode(code);
        return result != null ? result : fallback;
    }

    private final int code;

    CruxTriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public static CruxTriggerType fromCode(int code) {
        for (CruxTriggerType r : VALUES) {
            if (r.getCode() == code) {
                return r;
            }
        }
        return null;
    }
}
