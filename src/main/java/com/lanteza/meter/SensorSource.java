/*
 * Where sensor data comes from, each source with an integer code. On class load, a SparseArray is
 * filled that maps each code to its constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SensorSource {
	None(0),
	Phone(1),
	Watch(2);

	private final int code;
	private static final SparseArray<SensorSource> byCode = new SparseArray<SensorSource>();

	// static initialization
	static {
		for (SensorSource type : EnumSet.allOf(SensorSource.class)) {
			// When two constants share a code, the one declared first keeps the slot.
			if (byCode.get(type.getCode()) == null) {
				byCode.put(type.getCode(), type);
			}
		}
	}

	SensorSource(int code) {
		this.code = code;
	}

	int getCode() { return code; }

}
