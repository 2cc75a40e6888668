/*
 * Wind speed in three units, plus direction in degrees and as text.
 */
package com.lannebex.aeris.model;

public class WindReading {

    public Number speedMPH;
    public Number speedKTS;
    public Number speedKPH;
    public Number directionDEG;
    public String direction;
}
