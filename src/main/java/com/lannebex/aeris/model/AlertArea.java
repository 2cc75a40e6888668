/*
 * Holds an alert's area as a Polygon plus an alert type string.
 */
package com.lannebex.aeris.model;

public class AlertArea {
	public Polygon coords;
	public String alertType;
}
