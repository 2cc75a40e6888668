/*
 * Two comparison baselines with integer codes; fromCode maps 0 and 1 back to their constants and
 * returns null for any other code.
 */
package com.ralrevio.crux.track;

import androidx.annotation.Nullable;

public enum CruxDataCompareType {
    
    LAP_AVG       (0),
    SESSION_AVG   (1);

    public static final CruxDataCompareType[] VALUES = values();

    private final int code;
    
    private CruxDataCompareType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public static CruxDataCompareType fromCode(int code) {
        // The mapping is written out by hand, so a new constant also needs a case here.
        switch (code) {
            case 0: return LAP_AVG;
            case 1: return SESSION_AVG;
        }
        return null;
    }
}
