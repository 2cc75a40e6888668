/*
 * Holds one stage reading: a long timestamp, an ISO time, and height in FT and M.
 */
package com.lannebex.aeris.model;

public class StageReading {
	public long timestamp;
	public String dateTimeISO;
	public float heightFT;
	public float heightM;
}
