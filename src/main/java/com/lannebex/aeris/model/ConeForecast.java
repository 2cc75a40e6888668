/*
 * Holds two error numbers, an untyped locs list and a BoundingBoxes cone.
 */
package com.lannebex.aeris.model;

import java.util.List;

public class ConeForecast {
	public Number errFcst;
	public Number errMean;
	public List<Object> locs;
	public BoundingBoxes cone;
}
