/*
 * Split kinds with integer codes, where None uses -1. A SparseArray built at class load maps codes
 * back, keeping the first constant per code, and fromCode returns null for an unknown code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SplitType2 {
	Time(0), Distance(1), OnDemand(2), EndSplit(3), EndInterval(4), None(-1);

	private static final SparseArray<SplitType2> lookup;
	static {
		lookup = new SparseArray<>();

		for (final SplitType2 type : EnumSet.allOf(SplitType2.class)) {
			if (SplitType2.lookup.get(type.getCode()) == null) {
				SplitType2.lookup.put(type.getCode(), type);
			}
		}
	}

	private final int code;

	SplitType2(final int code) {
		this.code = code;
	}

	static SplitType2 fromCode(final int code) {
		return lookup.get(code);
	}

	int getCode() {
		return code;
	}
}
