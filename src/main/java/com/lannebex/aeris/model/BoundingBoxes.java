/*
 * Narrow and wide bounding boxes as Gson-filled arrays of coordinate rows.
 */
package com.lannebex.aeris.model;

public class BoundingBoxes {

    public double[][] narrow;
    public double[][] wide;

}
