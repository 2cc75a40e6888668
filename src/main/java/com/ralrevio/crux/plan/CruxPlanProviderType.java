/*
 * Maps plan providers to integer codes. The same code is written as one byte in an encoded
 * CruxPlanId and is used as the name of the folder holding that provider's plan files. fromCode
 * scans VALUES and gives null, or the fallback, for codes outside 0 to 7; CruxPlanId.decode and
 * the manager's plan builder skip such input.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.Nullable;

/**
 * The source of a plan. Plan files are stored in folders named by the provider code.
 */
public enum CruxPlanProviderType {
    BUILT_IN_TESTS(0),
    TRAINING_PEAKS(1),
    TODAYS_PLAN(2),
    SD_FOLDER(3),
    INEOS(4),
    WAHOO(5),
    TRAINER_ROAD(6),
    TODAY_PLAN_WORLD_TOUR(7)
    ;

    public static final CruxPlanProviderType[] VALUES = values();

    public static CruxPlanProviderType fromCode(int code, CruxPlanProviderType fallback) {
        final CruxPlanProviderType result = fromCode(code);
        return result != null ? result : fallback;
    }

    private final int code;

    CruxPlanProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public static CruxPlanProviderType fromCode(int code) {
        for (CruxPlanProviderType r : VALUES) {
            if (r.getCode() == code) {
                return r;
            }
        }
        return null;
    }


}
