/*
 * Holds wind, hail, snow, rain and sleet amounts in several units, and every field, text included,
 * is a Number.
 */
package com.lannebex.aeris.model;

public class StormAmounts {
	public Number text;
	public Number windSpeedMPH;
	public Number windSpeedKTS;
	public Number windSpeedKPH;
	public Number hailIN;
	public Number hailMM;
	public Number snowIN;
	public Number snowCM;
	public Number rainIN;
	public Number rainMM;
	public Number sleetIN;
	public Number sleetMM;
}
