/*
 * Defines property kinds, each tagged with an integer code, and builds a lookup from code to
 * constant when the enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AppPropertyKind
{
    AppProperties(0);

    private static final SparseArray<AppPropertyKind> codeIndex;
    private final int code;

    static {
        codeIndex = new SparseArray<>();

        for (AppPropertyKind value : EnumSet.allOf(AppPropertyKind.class)) {
            // Only the first constant seen for a code is stored, so a later constant with the same
            // code never replaces it.
            if (AppPropertyKind.codeIndex.get(value.getCode()) == null) {
                AppPropertyKind.codeIndex.put(value.getCode(), value);
            }
        }
    }

    private AppPropertyKind(final int code) {
        this.code = code;
    }

    int getCode() {
        return this.code;
    }
}
