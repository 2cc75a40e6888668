/*
 * Forecast point with time, coordinates, geometry and storm details, shaped like TrackPoint.
 */
package com.lannebex.aeris.model;

public class TropicalForecast {
    public Number timestamp;
    public String dateTimeISO;
    public Coordinates loc;
    public Geometry location;
    public TropicalStorm details;
}
