/*
 * Six run states, each carrying an integer code from 0 to 5. A static table built when the enum
 * loads maps each code to its state, keeping the first state if two share a code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RunState2 {
    Ready(0),
    ChangingToRunning(1),
    Running(2),
    ChangingToStopped(3),
    Stopped(4),
    Review(5);

    private final int code;

    // Lookup of the states by their numeric code
    private static final SparseArray<RunState2> statesByCode = new SparseArray<>();
    static {
        for (final RunState2 state : EnumSet.allOf(RunState2.class)) {
            if (statesByCode.get(state.getCode()) == null) {
                statesByCode.put(state.getCode(), state);
            }
        }
    }

    RunState2(final int code) {
        this.code = code;
    }

    private int getCode() { return this.code; }
}
