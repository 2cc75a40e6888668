/*
 * Enumerates view kinds with fixed integer codes and builds a static lookup from code to constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ViewType
{
    Run(0),
    Splits(1),
    Intervals(2),
    Zones(3),
    Locations(4),
    Motion(5),
    None(6);

    private final int code;

    int getId()
    {
        return code;
    }

    ViewType(int code)
    {
        this.code = code;
    }

    private static final SparseArray<ViewType> byCode = new SparseArray<>();

    static
    {
        for (ViewType viewType : EnumSet.allOf(ViewType.class))
        {
            // Only the first constant for a code is kept; the codes 0 to 6 are distinct, so each
            // one gets its own entry.
            if (byCode.get(viewType.getId()) == null)
                byCode.put(viewType.getId(), viewType);
        }
    }
}
