package com.lanteza.meter;

/**
 * How a value is bounded: the open range below the first zone, a zone's range, the open range above
 * the last zone, or none.
 */
enum MeasurementUnit {
	None,
	LessThanMin,
	Range,
	GreaterThanMax
}
