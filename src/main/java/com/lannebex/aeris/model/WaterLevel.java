/*
 * Holds a water level height in FT and M, plus a text string.
 */
package com.lannebex.aeris.model;

public class WaterLevel {
	public double heightFT;
	public double heightM;
	public String text;
}
