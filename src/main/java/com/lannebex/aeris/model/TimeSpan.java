/*
 * Start and end times, each given as an ISO string and a timestamp.
 */
package com.lannebex.aeris.model;

public class TimeSpan {

    public String startDateTimeISO;
    public Number startTimestamp;
    public String endDateTimeISO;
    public Number endTimestamp;
}
