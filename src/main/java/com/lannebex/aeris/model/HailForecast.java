/*
 * Holds hail forecast values: a maxSize string, prob, probSevere and maxSizeIN.
 */
package com.lannebex.aeris.model;

public class HailForecast {
	public String maxSize;
	public Number prob;
	public Number probSevere;
	public Number maxSizeIN;
}
