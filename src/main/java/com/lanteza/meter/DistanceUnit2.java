/*
 * Maps distance units to integer codes and back. fromCode looks the code up in a table filled once
 * when the enum loads, and returns null for a code that no constant has.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DistanceUnit2 {
	AppSetting(0), Miles(1), Kilometers(2), NauticalMiles(3), Limit(4), None(-1);

	private final int code;
	private static final SparseArray<DistanceUnit2> byCode = new SparseArray<DistanceUnit2>();
	static {
		for (DistanceUnit2 value : EnumSet.allOf(DistanceUnit2.class)) {
			if (byCode.get(value.getCode()) == null) {
				byCode.put(value.getCode(), value);
			}
		}
	}
	DistanceUnit2(int value) {
		this.code = value;
	}
	static DistanceUnit2 fromCode(int code) {
		return byCode.get(code);
	}
	int getCode() {
		return code;
	}

	int code() {
		return code;
	}
}
