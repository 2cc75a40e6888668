/*
 * Lists text styles with integer codes 0 to 6, plus -1 for None, and indexes them by code when the
 * enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum TextStyle
{
    App(0),
    BoldApp(1),
    ItalicApp(2),
    BoldItalicApp(3),
    LightStat(4),
    MediumStat(5),
    BoldStat(6),
    None(-1);

    private static final SparseArray<TextStyle> styleByCode;
    private final int code;

    static {
        styleByCode = new SparseArray<>();

        for (TextStyle value : EnumSet.allOf(TextStyle.class)) {
            // A code already present keeps its first constant; the codes here are all distinct, so
            // every constant is stored.
            if (TextStyle.styleByCode.get(value.getCode()) == null) {
                TextStyle.styleByCode.put(value.getCode(), value);
            }
        }
    }

    private TextStyle(final int code) {
        this.code = code;
    }

    int getCode() {
        return this.code;
    }
}
