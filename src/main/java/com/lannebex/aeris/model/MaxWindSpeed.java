/*
 * Maximum wind speed in three units, with the time it occurred.
 */
package com.lannebex.aeris.model;

public class MaxWindSpeed {

    public Number maxKPH;
    public Number maxMPH;
    public Number maxKTS;
    public String maxDateTimeISO;
    public Number maxTimestamp;
}
