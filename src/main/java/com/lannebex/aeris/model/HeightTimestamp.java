/*
 * Holds one height reading in FT and M, with a long timestamp and an ISO time.
 */
package com.lannebex.aeris.model;

public class HeightTimestamp {
	public long timestamp;
	public String dateTimeISO;
	public float heightFT;
	public float heightM;
}
