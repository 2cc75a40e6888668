/*
 * Maps integer event codes to enum constants and back, through a lookup table filled once when the
 * enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum EventType {
	Start(0),
	Stop(1),
	AutoStart(2),
	AutoStop(3),
	Invalid(-1);
	
	private static final SparseArray<EventType> byValue = new SparseArray<EventType>();
	static {
		EnumSet<EventType> start = EnumSet.allOf(EventType.class);
		for (EventType element: start) {
			// If two constants shared a value, the first one declared would be kept.
			if (byValue.get(element.getValue()) == null) {
				byValue.put(element.getValue(), element);
			}
		}
	}
	
	private final int value;
	
	EventType(int value) {
		this.value = value;
	}

	int getValue() {
		return this.value;
	}
	
	/**
	 * Unknown codes give null; -1 gives Invalid.
	 */
	static EventType fromValue(int value) {
		return byValue.get(value);
	}
}
