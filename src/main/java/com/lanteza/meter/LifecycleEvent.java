/*
 * Names four view appearance stages coded 0 to 3, and at class load indexes each constant by its
 * code in a SparseArray, keeping the first on a repeated code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum LifecycleEvent {
	ViewWillAppear(0),
	ViewDidAppear(1),
	ViewWillDisappear(2),
	ViewDidDisappear(3);

	private final int code;

	private static final SparseArray<LifecycleEvent> byValue = new SparseArray<>();

	static {
		for (LifecycleEvent type : EnumSet.allOf(LifecycleEvent.class)) {
			if (byValue.get(type.getCode()) == null)
				byValue.put(type.getCode(), type);
		}
	}

	private LifecycleEvent(int code) {
		this.code = code;
	}

	private int getCode() {
		return code;
	}
}
