/*
 * Holds int min and max bounds and a reverse flag, defaulting to zero and false.
 */
package com.lannebex.aeris.model;

public class Range {
	public int min;
	public int max;
	public boolean reverse;
}
