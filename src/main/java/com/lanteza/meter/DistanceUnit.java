/*
 * Maps integer codes to distance units through a lookup table built once at class load, so
 * fromCode is a single SparseArray lookup and an unknown code gives null.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DistanceUnit {

    None(0),
    Kilometers(1),
    Meters(2),
    Centimeters(3),
    Millimeters(4),
    Miles(5),
    NauticalMiles(6),
    Yards(7),
    Feet(8),
    Inches(9);

    private static final SparseArray<DistanceUnit>
            unitsByCode = new SparseArray<>();

    static {
        for (DistanceUnit item : EnumSet.allOf
                (DistanceUnit.class)) {
            // Declaration order decides which constant wins a repeated code; here all ten codes
            // differ.
            if (unitsByCode.get(item.getCode()) == null) {
                unitsByCode.put(item.getCode(), item);
            }
        }
    }

    private final int code;

    DistanceUnit(int code) {
        this.code = code;
    }

    static DistanceUnit fromCode(int code) {
        return unitsByCode.get(code);
    }

    int getCode() {
        return code;
    }

}
