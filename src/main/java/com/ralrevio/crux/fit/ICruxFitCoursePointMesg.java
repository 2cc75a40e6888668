/*
 * Course point contract: distance, type code, integer latitude and longitude, and name.
 */
package com.ralrevio.crux.fit;

public interface ICruxFitCoursePointMesg {

    Float getDistance();

    int getCoursePointTypeCode();

    Integer getPositionLat();

    Integer getPositionLong();

    String getName();
}
