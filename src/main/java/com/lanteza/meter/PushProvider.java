/*
 * Lists push delivery channels with fixed codes 0 to 6, and at class load indexes each constant by
 * its code in a SparseArray, keeping the first if codes repeat.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum PushProvider {
	Unknown(0),
	GCM(1),
	APNS(2),
	APNSSandbox(3),
	ADM(4),
	SMS(5),
	Email(6);

	private final int code;
	private static final SparseArray<PushProvider> byCode = new SparseArray<>();

	static {
		for (PushProvider type : EnumSet.allOf(PushProvider.class)) {
			if (byCode.get(type.getCode()) == null)
				byCode.put(type.getCode(), type);
		}
	}

	PushProvider(int code) {
		this.code = code;
	}

	int getCode() {
		return this.code;
	}
}
