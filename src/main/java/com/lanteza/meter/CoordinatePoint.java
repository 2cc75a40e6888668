/*
 * Mutable bag of float geometry values, two double values and a flag, with no methods.
 */
package com.lanteza.meter;

final class CoordinatePoint {
	float offset;
	float scale;
	double startValue;
	double endValue;
	float spacing;
	float originY;
	float height;
	float width;
	float radius;
	float originX;
	boolean flipped;
	float depth;
}
