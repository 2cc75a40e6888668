/*
 * Lists the ways a value can be bounded by zones.
 */
package com.lanteza.meter;

/**
 * How a value is bounded: the open range below the first zone, a zone's range, the open range above
 * the last zone, or none.
 */
enum RangeType {
	/**
	 * Adding or reordering constants changes the exported codes of every constant after the
	 * change.
	 */
	None,
	LessThanMin,
	Range,
	GreaterThanMax;

	/**
	 * The code written for the range type in exports: the declaration order (None 0, LessThanMin 1,
	 * Range 2, GreaterThanMax 3).
	 */
	int getCode() {
		return ordinal();
	}
}
