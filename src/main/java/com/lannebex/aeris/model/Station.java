/*
 * Holds a station's id, type and name strings.
 */
package com.lannebex.aeris.model;

public class Station {
	public String id;
	public String type;
	public String name;
}
