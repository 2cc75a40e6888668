/*
 * Minimum pressure in two units, with the time it was reached.
 */
package com.lannebex.aeris.model;

public class PressureMin {
    public Number minMB;
    public Number minIN;
    public Number minTimestamp;
    public String minDateTimeISO;
}
