/*
 * Page kinds, each tied to an integer code, with None using -1. fromCode maps codes back to
 * constants through a SparseArray built once at class load.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum PageType {
    Stats(0),
    Map(1),
    Graph(2),
    Splits(3),
    Intervals(4),
    Zones(5),
    Workout(6),
    Progress(7),
    Music(8),
    Weather(9),
    Gauge(10),
    Test(11),
    None(-1);
    
    private static final SparseArray<PageType> codeMap = new SparseArray<>();
    private final int code;

    static {
        for (PageType pageType : EnumSet.allOf(PageType.class)) {
            if (codeMap.get(pageType.getCode()) == null) {
                codeMap.put(pageType.getCode(), pageType);
            }
        }
    }

    private PageType(int i) {
        code = i;
    }

    static PageType fromCode(int i) {
        // Codes 0 to 11 and -1 map to constants; any other code returns null.
        return codeMap.get(i);
    }

    int getCode() {
        return code;
    }
}
