package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Enumeration type for running status
 */
enum RouteStatus {
	Running	(0),
	Stopped	(1),
	Done	(2);

	/** @param code Enumeration code */
	RouteStatus(int code) {
		mCode = code;
	}

	/** @return Enumeration code */
	int getCode() {
		return mCode;
	}
	
	/* Private implementation */ 

	/** Mapping between integer codes and enumeration values */
	private static final SparseArray<RouteStatus> statesByCode = new SparseArray<RouteStatus>();

	/* Enumeration code */
	private final int mCode;

	/* Registers an enumeration value into the code mapping */
	private static void registerStateCode(RouteStatus state) {
		// The first value registered for a code wins.
		if (statesByCode.get(state.getCode()) == null)
			statesByCode.put(state.getCode(), state);
	}

	/* Populate code to enumeration map */
	static {
		EnumSet<RouteStatus> states = EnumSet.allOf(RouteStatus.class);
		for (RouteStatus state: states)
			registerStateCode(state);
	}

	/**
	 * Gets an enumeration value from an integer code.
	 * @param code Integer code of the enumeration
	 * @return Enumeration or null if the code is invalid
	 */
	static RouteStatus fromCode(int code) {
		// Codes other than 0, 1 and 2 return null.
		return statesByCode.get(code);
	}

}
