/*
 * Names the view modes, each with a fixed integer code; the static block indexes the constants by
 * code in a SparseArray and keeps the first constant when two share a code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ViewMode
{
    Best(0),
    Calendar(1),
    Path(2),
    AllRuns(3),
    AllPaths(4),
    PlanActivity(5),
    Leaderboard(6);

    private final int code;
    private static final SparseArray<ViewMode> byCode =
      new SparseArray<ViewMode>();

    private ViewMode(int code)
    {
        this.code = code;
    }

    private int getCode()
    {
        return code;
    }

    static
    {
        for (ViewMode item : EnumSet.allOf(ViewMode.class))
        {
            if (byCode.get(item.getCode()) == null)
                byCode.put(item.getCode(), item);
        }
    }
}
