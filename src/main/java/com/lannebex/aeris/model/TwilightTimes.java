/*
 * Civil, nautical and astronomical twilight begin and end times, each given twice, as a Number
 * timestamp and as an ISO string; absent keys stay null.
 */
package com.lannebex.aeris.model;

public class TwilightTimes {
    public Number civilBegin;
    public String civilBeginISO;
    public Number nauticalBegin;
    public String nauticalBeginISO;
    public Number astronomicalBegin;
    public String astronomicalBeginISO;
    public Number civilEnd;
    public String civilEndISO;
    public Number nauticalEnd;
    public String nauticalEndISO;
    public Number astronomicalEnd;
    public String astronomicalEndISO;

}
