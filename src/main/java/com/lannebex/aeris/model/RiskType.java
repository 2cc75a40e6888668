/*
 * Holds a risk's type and name strings and a numeric code.
 */
package com.lannebex.aeris.model;

public class RiskType {
	public String type;
	public String name;

	public Number code;
}
