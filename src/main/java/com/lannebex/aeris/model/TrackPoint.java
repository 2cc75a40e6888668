/*
 * Timestamped track point with the same fields as Position and TropicalForecast.
 */
package com.lannebex.aeris.model;

public class TrackPoint {
    public Number timestamp;
    public String dateTimeISO;
    public Coordinates loc;
    public Geometry location;
    public TropicalStorm details;
}
