/*
 * Holds one index value with its English text, timestamp and ISO time.
 */
package com.lannebex.aeris.model;

public class CurrentIndex {
	public Number timestamp;
	public String dateTimeISO;
	public int index;
	public String indexENG;
}
