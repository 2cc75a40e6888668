/*
 * Tracking modes Off to On with codes 0 to 3, mapped back from codes through a SparseArray filled
 * once at class load. fromCode returns null for any other code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum TrackingMode {
	Off(0),
	Auto(1),
	OnDemand(2),
	On(3);
	
	static TrackingMode fromCode(int code) {
		TrackingMode result;
		
		result = _byCode.get(code);
		
		return result;
	}
	
	int getCode() {
		int result;
		
		result = _code;
		
		return result;
	}
	
	private TrackingMode(int code) {
		_code = code;
	}
	
	private final int _code;
	private static final SparseArray<TrackingMode> _byCode = new SparseArray<TrackingMode>();
	
	static {
		for (TrackingMode mode : EnumSet.allOf(TrackingMode.class)) {
			if (_byCode.get(mode._code) == null) {
				_byCode.put(mode._code, mode);
			}
		}
	}
}
