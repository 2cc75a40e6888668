/*
 * Maps integer codes to metric kinds through a lookup table that is filled once when the enum
 * loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MetricType3 {
	None(0), RunTime(1), Distance(2), Lap(3), Extra(4), Location(5);

	private static final SparseArray<MetricType3> typeByCode;
	static {
		typeByCode = new SparseArray<MetricType3>();
		for (MetricType3 type : EnumSet.allOf(MetricType3.class)) {
			// If two constants shared a code, the one declared first would keep it.
			if (MetricType3.typeByCode.get(type.getCode()) == null) {
				MetricType3.typeByCode.put(type.getCode(), type);
			}
		}
	}

	private final int code;

	MetricType3(int code) {
		this.code = code;
	}

	int getCode() {
		return this.code;
	}

	/**
	 * Returns null for a code that no constant has, such as 6.
	 */
	static MetricType3 fromCode(int code) {
		return MetricType3.typeByCode.get(code);
	}

	@Override
	public String toString() {
		// Each returned string matches its constant's name.
		switch (this) {
		case None:
			return "None";
		case RunTime:
			return "RunTime";
		case Distance:
			return "Distance";
		case Lap:
			return "Lap";
		case Extra:
			return "Extra";
		case Location:
			return "Location";
		default:
			return super.toString();
		}
	}
}
