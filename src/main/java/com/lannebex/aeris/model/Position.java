/*
 * Timestamped position point with coordinates, geometry and storm details.
 */
package com.lannebex.aeris.model;

public class Position {
    public Number timestamp;
    public String dateTimeISO;
    public TropicalStorm details;
    public Coordinates loc;
    public Geometry location;
}
