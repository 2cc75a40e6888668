/*
 * Lists activity metrics, each with a fixed integer code, and maps codes back to constants through
 * a SparseArray filled once in the static initializer. fromCode returns null for a code that no
 * constant carries, such as 12.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityMetric {
	None(0),
	HeartRate(1),
	Speed(2),
	Pace(3),
	CycleCadence(4),
	StepCadence(5),
	Power(6),
	CycleSpeed(7),
	RunSpeed(8),
	WalkSpeed(9),
	RunPace(10),
	WalkPace(11);
	
	static ActivityMetric defaultMetric() {
		ActivityMetric result;
		
		result = HeartRate;
		
		return result;
	}
	
	/**
	 * WalkPace carries the highest code, 11.
	 */
	static ActivityMetric lastMetric() {
		ActivityMetric result;
		
		result = WalkPace;
		
		return result;
	}
	
	static ActivityMetric fromCode(int code) {
		ActivityMetric result;
		
		result = _byCode.get(code);
		
		return result;
	}
	
	int getCode() {
		int result;
		
		result = _code;
		
		return result;
	}
	
	int id() {
		return getCode();
	}
	
	private ActivityMetric(int code) {
		_code = code;
	}
	
	private final int _code;
	private static final SparseArray<ActivityMetric> _byCode = new SparseArray<ActivityMetric>();
	
	static {
		// This runs after every constant exists and after _byCode is set, because that field is
		// declared above this block. The null check keeps the first constant if two ever share a
		// code.
		for (ActivityMetric metric : EnumSet.allOf(ActivityMetric.class)) {
			if (_byCode.get(metric.getCode()) == null) {
				_byCode.put(metric.getCode(), metric);
			}
		}
	}
}
