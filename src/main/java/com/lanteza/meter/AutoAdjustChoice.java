/*
 * Three-way choice coded -1, 0 and 1; fromValue maps a stored code back through a SparseArray
 * filled at class load, and returns null for any other code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AutoAdjustChoice {
	No(-1),
	Yes(0),
	YesWithAdjustment(1);

	private final int value;
	private static final SparseArray<AutoAdjustChoice> byValue = new SparseArray<>();

	static {
		for (AutoAdjustChoice type : EnumSet.allOf(AutoAdjustChoice.class)) {
			if (byValue.get(type.getValue()) == null)
				byValue.put(type.getValue(), type);
		}
	}

	AutoAdjustChoice(int code) {
		this.value = code;
	}

	static AutoAdjustChoice fromValue(int code) {
		return byValue.get(code);
	}

	int getValue() {
		return this.value;
	}
}
