package com.lannebex.aeris.model;

public class Coordinates {

	public double lat;
	/**
	 * "long" is a reserved word in Java, so the JSON key is mapped to lon.
	 */
	@x6.c_2("long")
	public double lon;

}
