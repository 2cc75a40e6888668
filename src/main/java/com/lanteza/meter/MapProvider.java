/*
 * Map providers with integer codes; the static table built at class load maps a code back to its
 * constant, and fromCode returns null for an unknown code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MapProvider {
    Apple(0),
    Google(1);

    MapProvider(int value) {
        this.code = value;
    }

    private static final SparseArray<MapProvider> byCode = new SparseArray<>();
    private final int code;

    static {
        for (MapProvider mapProvider : EnumSet.allOf(MapProvider.class)) {
            if( byCode.get(mapProvider.getCode() ) == null ) {
                byCode.put(mapProvider.getCode(), mapProvider);
            }
        }
    }

    static MapProvider fromCode(int code) {
        return byCode.get(code);
    }

    int getCode() {
        return code;
    }
}
