/*
 * Enum of gender choices, each with a stored integer code that fromCode maps back through a
 * SparseArray filled once when the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Gender {
	NotSet(0),
	Male(1),
	Female(2),
	Other(3);

	private static final SparseArray<Gender> BY_CODE = new SparseArray<>();

	static {
		for (Gender value : EnumSet.allOf(Gender.class)) {
			// If two constants shared a code, the first one listed would keep it.
			if (BY_CODE.get(value.getCode()) == null) {
				BY_CODE.put(value.getCode(), value);
			}
		}
	}

	private final int code;

	Gender(int code) {
		this.code = code;
	}

	static Gender fromCode(int code) {
		// SparseArray.get returns null for a code with no constant, such as 7.
		return BY_CODE.get(code);
	}

	boolean isMaleOrUnset() {
		return this == NotSet || this == Male;
	}

	int getCode() {
		return this.code;
	}
}
