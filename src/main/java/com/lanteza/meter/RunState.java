/*
 * Run lifecycle states with integer codes. None uses -1, and fromCode looks states up through a
 * SparseArray.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RunState {
    Ready(0),
    Running(1),
    Stopped(2),
    Review(3),
    None(-1);

    final private int code;
    private static final SparseArray<RunState> byCode = new SparseArray<RunState>();

    RunState(int c) {
        code = c;
    }

    static {
        for (RunState x : EnumSet.allOf(RunState.class)) {
            if (byCode.get(x.getCode()) == null)
                byCode.put(x.getCode(), x);
        }
    }

    /**
     * Returns null for a code outside -1 to 3.
     */
    static RunState fromCode(int code) {
        return byCode.get(code);
    }

    int getCode() {
        return code;
    }
}
