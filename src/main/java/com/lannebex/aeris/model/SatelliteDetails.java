/*
 * Holds source and sat strings, temperatures in three units, and height and width in two units.
 */
package com.lannebex.aeris.model;

public class SatelliteDetails {
	public String source;
	public String sat;
	public Number tempF;
	public Number tempC;
	public Number tempK;
	public Number heightKM;
	public Number heightMI;
	public Number widthKM;
	public Number widthMI;
}
