/*
 * Holds one forecast period: a timestamp, an int index with its English text, and an ISO time.
 */
package com.lannebex.aeris.model;

public class ForecastPeriod {
	public Number timestamp;
	public int index;
	public String indexENG;
	public String dateTimeISO;
}
