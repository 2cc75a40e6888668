/*
 * Lists swatch colors with fixed integer codes: 0 to 8 for the palette and 100 and 101 for the two
 * special entries. A static SparseArray maps each code back to its constant, and if two constants
 * shared a code the first declared would win.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SwatchColor {
    None(0),
    Red(1),
    Orange(2),
    Yellow(3),
    Green(4),
    Blue(5),
    Violet(6),
    Gray(7),
    BackgroundGray(8),
    Transparent(100),
    Background(101);

    private static final SparseArray<SwatchColor> byCode = new SparseArray<>();
    private final int value;

    static {
        for (SwatchColor color : EnumSet.allOf(SwatchColor.class)) {
            if (byCode.get(color.getValue()) == null) {
                byCode.put(color.getValue(), color);
            }
        }
    }

    SwatchColor(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
