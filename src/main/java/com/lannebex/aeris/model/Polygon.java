/*
 * Holds a geometry type string and a two-dimensional array of coordinate doubles.
 */
package com.lannebex.aeris.model;

public class Polygon {
	public String type;
	public double[][] coordinates;
}
