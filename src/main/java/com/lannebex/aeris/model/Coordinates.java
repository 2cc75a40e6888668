/*
 * Latitude and longitude; the JSON key long is a Java keyword, hence lon.
 */
package com.lannebex.aeris.model;

import com.google.gson.annotations.SerializedName;

public class Coordinates {

	public double lat;
	@SerializedName("long")
	public double lon;

}
