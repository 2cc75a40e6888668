/*
 * Holds rise, set and transit times as a Number plus ISO, twilight times, and two nullable boxed
 * Boolean polar flags.
 */
package com.lannebex.aeris.model;

public class SunTimes {
	public Number rise;
	public String riseISO;
	public Number set;
	public String setISO;
	public TwilightTimes twilight;
	public Number transit;
	public String transitISO;
	public Boolean polarNight;
	public Boolean midnightSun;
}
