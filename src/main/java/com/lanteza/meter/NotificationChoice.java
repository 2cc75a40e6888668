/*
 * Three-way choice stored as codes 0, 1 and 2; fromValue maps a code back to its constant through
 * a SparseArray built at class load and returns null for unknown codes.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum NotificationChoice {
	AppSetting(0),
	Yes(1),
	No(2);

	private final int value;
	private static final SparseArray<NotificationChoice> byValue = new SparseArray<>();

	static {
		for (NotificationChoice type : EnumSet.allOf(NotificationChoice.class)) {
			if (byValue.get(type.getValue()) == null)
				byValue.put(type.getValue(), type);
		}
	}

	NotificationChoice(int code) {
		this.value = code;
	}

	static NotificationChoice fromValue(int code) {
		return byValue.get(code);
	}

	int getValue() {
		return this.value;
	}
}
