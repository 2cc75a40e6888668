/*
 * Geometry type name paired with a flat array of coordinate values.
 */
package com.lannebex.aeris.model;

public class Geometry {
    public String type;
    public double[] coordinates;
}
