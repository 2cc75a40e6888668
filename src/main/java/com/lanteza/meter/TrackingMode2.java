/*
 * Four tracking modes, each with a fixed integer code; fromValue maps a code back through a
 * SparseArray filled once in the static block and returns null for a code no constant uses.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum TrackingMode2 {
    TrackRoute(0),
    TrackLocation(1),
    Manual(2),
    TrackHeading(3);

    private static final SparseArray<TrackingMode2> byValue = new SparseArray<>();
    private final int value;

    static {
        for (TrackingMode2 mode : EnumSet.allOf(TrackingMode2.class)) {
            // On duplicate codes the first constant would be kept; the codes 0 to 3 here are
            // distinct.
            if (byValue.get(mode.getValue()) == null) {
                byValue.put(mode.getValue(), mode);
            }
        }
    }

    private TrackingMode2(int i) {
        this.value = i;
    }

    static TrackingMode2 fromValue(int mode) {
        return byValue.get(mode);
    }

    int getValue() {
        return this.value;
    }
}
