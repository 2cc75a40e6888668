/*
 * Holds precipitation text and rain, snow and temperature amounts in two units each.
 */
package com.lannebex.aeris.model;

public class PrecipDetails {
	public String text;
	public Number rainIN;
	public Number rainMM;
	public Number tempF;
	public Number tempC;
	public Number snowIN;
	public Number snowCM;
}
