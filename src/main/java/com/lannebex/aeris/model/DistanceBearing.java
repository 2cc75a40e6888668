/*
 * Extends Coordinates with two Number fields, NM and deg.
 */
package com.lannebex.aeris.model;

public class DistanceBearing extends Coordinates {
	public Number NM;
	public Number deg;
}
