/*
 * Split modes with integer codes 0 to 3, plus a reverse lookup from code to mode built once when
 * the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SplitMode {
	None(0),
	IntervalsOrRun(1),
	IntervalsOrSplits(2),
	SplitsOnly(3);

	private static final SparseArray<SplitMode> codeToMode = new SparseArray<>();

	static {
		for (SplitMode mode : EnumSet.allOf(SplitMode.class)) {
			if (codeToMode.get(mode.getCode()) == null) {
				codeToMode.put(mode.getCode(), mode);
			}
		}
	}

	private final int code;

	SplitMode(int code) {
		this.code = code;
	}

	/**
	 * Returns null for any code not listed. For example, fromCode(4) and fromCode(-1) both give
	 * null.
	 */
	static SplitMode fromCode(int code) {
		return codeToMode.get(code);
	}

	int getCode() {
		return code;
	}
}
