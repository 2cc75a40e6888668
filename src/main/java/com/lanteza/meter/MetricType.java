/*
 * Metric kinds, each with a fixed integer code. The static block maps each code to its constant in
 * a SparseArray, so fromValue turns a stored int back into a constant and returns null for an
 * unknown code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MetricType {
	None(0),
	Speed(1),
	Pace(2),
	SpeedPace(3),
	Altitude(4),
	Ascent(5),
	Descent(6),
	Grade(7),
	Calories(8),
	CaloriesRate(9),
	HeartRate(10),
	CycleCadence(11),
	StepCount(12),
	StepCadence(13),
	Power(14),
	PowerBalance(15),
	Temperature(16),
	WheelSpeed(17),
	Automatic(18),
	AverageSpeed(19),
	AveragePace(20),
	LongSpeed(21),
	LongPace(22);
	
	private static final SparseArray<MetricType> valueMap = new SparseArray<>();

	static {
		for (MetricType metricType : EnumSet.allOf(MetricType.class)) {
			// With a shared code the first constant is kept, but all codes here are distinct, so
			// every constant is mapped.
			if (valueMap.get(metricType.getValue()) == null) {
				MetricType.valueMap.put(metricType.getValue(), metricType);
			}
		}
	}
	
	static MetricType fromValue(int value) {
		return MetricType.valueMap.get(value);
	}
	
	private final int value;
	
	MetricType(int value) {
		this.value = value;
	}

	int getValue() {
		return this.value;
	}
}
