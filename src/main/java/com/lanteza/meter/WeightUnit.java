/*
 * Weight units with integer codes. A SparseArray built at class load maps each code back to its
 * constant, keeping the first per code, and fromCode returns null for a code with no unit.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum WeightUnit {
	Pounds(0), Kilograms(1), Stones(2);

	private static final SparseArray<WeightUnit> codeLookup;
	static {
		codeLookup = new SparseArray<>();

		for (final WeightUnit units : EnumSet.allOf(WeightUnit.class)) {
			if (WeightUnit.codeLookup.get(units.getCode()) == null) {
				WeightUnit.codeLookup.put(units.getCode(), units);
			}
		}
	}

	private final int code;

	WeightUnit(final int code) {
		this.code = code;
	}

	static WeightUnit fromCode(final int code) {
		return codeLookup.get(code);
	}

	int getCode() {
		return code;
	}
}
