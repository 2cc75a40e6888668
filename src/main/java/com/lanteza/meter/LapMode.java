/*
 * Lap modes with stable integer codes; a static table maps codes back to constants, and fromCode
 * returns null for a code with no constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum LapMode {
    Off(0),
    LapsOnly(1),
    Always(2);

    LapMode(int value) {
        this.code = value;
    }

    private static final SparseArray<LapMode> byCode = new SparseArray<>();
    private final int code;

    static {
        for (LapMode lapMode : EnumSet.allOf(LapMode.class)) {
            // If two constants shared a code, the first declared would win.
            if( byCode.get(lapMode.getCode() ) == null ) {
                byCode.put(lapMode.getCode(), lapMode);
            }
        }
    }

    static LapMode fromCode(int code) {
        return byCode.get(code);
    }

    int getCode() {
        return code;
    }
}
