/*
 * Metric kinds with fixed integer codes. A SparseArray built once at class load maps codes back to
 * constants, keeping the first constant if two share a code, and fromCode returns null for an
 * unknown code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MetricType2 {
	None(0),
	HeartRate(1),
	CycleSpeed(2),
	RunPace(3),
	CycleCadence(4),
	StepCadence(5),
	Power(6),
	WalkPace(7),
	RunSpeed(8),
	WalkSpeed(9),
	Speed(10);

	private static final SparseArray<MetricType2> lookup;
	static {
		lookup = new SparseArray<>();
		for (final MetricType2 type : EnumSet.allOf(MetricType2.class)) {
			if (lookup.get(type.getCode()) == null) {
				lookup.put(type.getCode(), type);
			}
		}
	}

	static MetricType2 defaultType() {
		return HeartRate;
	}

	static MetricType2 fallbackType() {
		return Speed;
	}

	static MetricType2 fromCode(final int code) {
		return lookup.get(code);
	}

	/**
	 * True for every constant except None, because None has code 0 and all the others are
	 * positive.
	 */
	static boolean isSensorType(final MetricType2 type) {
		return type.getCode() > MetricType2.None.getCode();
	}

	private final int code;

	MetricType2(final int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}
}
