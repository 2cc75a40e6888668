/*
 * Holds a geometry type string, with coordinates left as an untyped Object.
 */
package com.lannebex.aeris.model;

public class GeoJsonGeometry {
	public String type;
	
	public Object coordinates;
}
