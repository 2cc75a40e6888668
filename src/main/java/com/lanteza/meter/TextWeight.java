/*
 * Text weight levels with codes 0 to 3; fromValue reads a SparseArray built at class load and
 * returns null for unknown codes.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum TextWeight {
	None(0),
	Light(1),
	Medium(2),
	Bold(3);

	TextWeight(int inValue) {
		value = inValue;
	}

	static TextWeight fromValue(int inValue) {
		return BY_VALUE.get(inValue);
	}

	int getValue() {
		return value;
	}

	/**
	 * Declared below the constants, which Java initializes first; the constructor does not use it.
	 */
	private static final SparseArray<TextWeight> BY_VALUE = new SparseArray<>();

	static {
		for (TextWeight item : EnumSet.allOf(TextWeight.class)) {
			if (BY_VALUE.get(item.getValue()) == null) {
				BY_VALUE.put(item.getValue(), item);
			}
		}
	}

	private final int value;
}
