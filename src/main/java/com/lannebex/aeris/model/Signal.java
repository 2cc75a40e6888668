/*
 * Holds a signal type string and a peakamp number.
 */
package com.lannebex.aeris.model;

public class Signal {
	public String type;
	public Number peakamp;
}
