/*
 * Three recording periods, each with an integer code. The codes are stored in a SparseArray at
 * class load, but getCode is private. toString spells out each constant's name.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RecordingPeriod {
    Current(0),
    Previous(1),
    Invalid(2);
    
    private static final SparseArray<RecordingPeriod> codeMap = new SparseArray<>();
    private final int code;

    static {
        for (RecordingPeriod recordingPeriod : EnumSet.allOf(RecordingPeriod.class)) {
            if (codeMap.get(recordingPeriod.getCode()) == null) {
                codeMap.put(recordingPeriod.getCode(), recordingPeriod);
            }
        }
    }

    private RecordingPeriod(int i) {
        code = i;
    }

    private int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Each case returns the same text as name(). The default branch falls back to the standard
        // Enum.toString.
        switch (this) {
            case Current:
                return "Current";
            case Previous:
                return "Previous";
            case Invalid:
                return "Invalid";
            default:
                return super.toString();
        }
    }
}
