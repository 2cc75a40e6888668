/*
 * Lists where exported run data goes, and gives each target a fixed integer code that is indexed
 * in a static SparseArray.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ExportTarget {
    None(0),
    Email(1),
    Open(2),
    Share(3);

    final private int code;
    private static final SparseArray<ExportTarget> byCode = new SparseArray<ExportTarget>();

    ExportTarget(int c) {
        code = c;
    }

    static {
        // If two constants ever shared a code, the first one in declaration order would keep the
        // slot.
        for (ExportTarget x : EnumSet.allOf(ExportTarget.class)) {
            if (byCode.get(x.getCode()) == null)
                byCode.put(x.getCode(), x);
        }
    }

    int getCode() {
        return code;
    }
}
