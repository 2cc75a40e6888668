/*
 * Enumerates activity kinds, each with a fixed integer code: 0 to 20 from Run to Limit, plus
 * Unknown at -1 and All at -2. getCode and getGroupId both return that code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityType3 {
	Run(0),
	Walk(1),
	Unused1(2),
	Cycle(3),
	Swim(4),
	Ski(5),
	Skate(6),
	Row(7),
	Wheelchair(8),
	Car(9),
	Boat(10),
	Sail(11),
	Train(12),
	Plane(13),
	Motorcycle(14),
	Unused2(15),
	Unused3(16),
	Unused4(17),
	HorseRide(18),
	Other(19),
	Limit(20),
	Unknown(-1),
	All(-2);

	private static final SparseArray<ActivityType3> codeToType = new SparseArray<>();

	static {
		// If two constants shared a code, the first one listed would stay in the map. Every code
		// here is distinct.
		for (ActivityType3 type : EnumSet.allOf(ActivityType3.class)) {
			if (codeToType.get(type.getCode()) == null) {
				codeToType.put(type.getCode(), type);
			}
		}
	}

	private final int code;

	ActivityType3(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}

	int getGroupId() {
		return code;
	}
}
