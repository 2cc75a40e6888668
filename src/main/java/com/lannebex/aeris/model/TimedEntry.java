/*
 * One timestamped entry that carries a precipitation details object.
 */
package com.lannebex.aeris.model;

public class TimedEntry {
    public Number timestamp;
    public String dateTimeISO;
    public PrecipDetails details;
}
