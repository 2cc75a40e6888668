/*
 * Map display types, each with a stable int code; fromValue turns a stored code back into its
 * constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MapType {
    Standard(0),
    Satellite(1),
    Hybrid(2),
    Terrain(3);
    
    private final int value;

    private static final SparseArray<MapType> valueLookup = new SparseArray<>();

    static {
        // If two constants shared a code, the one declared first would be kept.
        for (MapType type : EnumSet.allOf(MapType.class)) {
            if (valueLookup.get(type.getValue()) == null) {
                valueLookup.put(type.getValue(), type);
            }
        }
    }

    MapType(int i) {
        value = i;
    }

    /**
     * SparseArray returns null for a code that has no constant.
     */
    static MapType fromValue(int i) {
        return valueLookup.get(i);
    }

    int getValue() {
        return value;
    }

}
