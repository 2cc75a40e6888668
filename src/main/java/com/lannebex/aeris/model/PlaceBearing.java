/*
 * Holds bearing, coordinates and distances, and Gson reads the JSON key "long" into lon because
 * long is a Java keyword.
 */
package com.lannebex.aeris.model;

import com.google.gson.annotations.SerializedName;

public class PlaceBearing {
	public Number bearing;
	public String bearingENG;
	public int bearingDEG;
	public int bearingNNW;
	public double lat;
	@SerializedName("long")
	public double lon;
	public Number distanceKM;
	public Number distanceMI;
}
