/*
 * Holds a threat type string and five int threat levels that default to zero.
 */
package com.lannebex.aeris.model;

public class ThreatLevels {
	public String type;
	public int general;
	public int rotating;
	public int tornado;
	public int hail;
	public int threat;
}
