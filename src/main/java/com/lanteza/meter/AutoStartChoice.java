/*
 * Three-way choice coded 0 to 2; the static block indexes each constant by its code, keeping the
 * first if codes repeat, and fromValue returns null for codes outside that set.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AutoStartChoice {
	AppSetting(0),
	Yes(1),
	No(2);

	private final int value;
	private static final SparseArray<AutoStartChoice> byValue = new SparseArray<>();

	static {
		for (AutoStartChoice type : EnumSet.allOf(AutoStartChoice.class)) {
			if (byValue.get(type.getValue()) == null)
				byValue.put(type.getValue(), type);
		}
	}

	AutoStartChoice(int code) {
		this.value = code;
	}

	static AutoStartChoice fromValue(int code) {
		return byValue.get(code);
	}

	int getValue() {
		return this.value;
	}
}
