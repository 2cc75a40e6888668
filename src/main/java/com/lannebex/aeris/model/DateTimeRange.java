/*
 * Holds a min and max time, each as a timestamp and an ISO string, plus a count.
 */
package com.lannebex.aeris.model;

public class DateTimeRange {
	public Number maxTimestamp;
	public String maxDateTimeISO;
	public Number minTimestamp;
	public String minDateTimeISO;
	public Number count;
}
