/*
 * Four usage states with integer values 0 to 3. fromValue looks a value up in a SparseArray that
 * the static block builds once, and returns null for any value outside that set.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum UsageState {

    Unspecified(0),
    NotForUse(1),
    CanBeUsed(2),
    ReservedForFutureUse(3);

    private static final SparseArray<UsageState> byValue;

    static {
        byValue = new SparseArray<>();
        for (UsageState state : EnumSet.allOf(UsageState.class)) {
            if (byValue.get(state.getValue()) == null) {
                byValue.put(state.getValue(), state);
            }
        }
    }

    private final int value;

    UsageState(int value) {
        this.value = value;
    }

    static UsageState fromValue(int value) {
        return byValue.get(value);
    }

    private int getValue() {
        return value;
    }

}
