/*
 * Lists the plan progress kinds with the integer codes the native engine reports; CruxPlanManager
 * converts the PROGRESS_TYPE action value through fromCode with NONE as the fallback. fromCode
 * scans VALUES linearly and returns null for an unknown code, so code 4 gives null or the
 * fallback.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.Nullable;

/**
 * This sets what the goal is on
 * The crux primary plan action
 */
public enum CruxPlanProgressType {
    DURATION(1),
    DISTANCE(2),
    NONE(0),
    MIXED(3),
    ;

    public static final CruxPlanProgressType[] VALUES = CruxPlanProgressType.values();

    public static CruxPlanProgressType fromCode(int code, CruxPlanProgressType fallback) {
        final CruxPlanProgressType result = fromCode(code);
        return result != null ? result : fallback;
    }

    private final int code;

    CruxPlanProgressType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isDistance() {
        return this == DISTANCE;
    }

    @Nullable
    public static CruxPlanProgressType fromCode(int code) {
        for (CruxPlanProgressType r : VALUES) {
            if (r.getCode() == code) {
                return r;
            }
        }
        return null;
    }
}
