/*
 * Holds dir and dirTo as text and degrees, plus speed in KTS, MPH and KMH.
 */
package com.lannebex.aeris.model;

public class WindInfo {
	public String dirTo;
	public Number dirToDEG;
	public String dir;
	public Number dirDEG;
	public Number speedKTS;
	public Number speedMPH;
	public Number speedKMH;
}
