/*
 * Holds one index reading with its English text, timestamp and ISO valid time.
 */
package com.lannebex.aeris.model;

public class IndexReading {
	public Number timestamp;
	public String validTimeISO;
	public int index;
	public String indexENG;
}
