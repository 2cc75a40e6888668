/*
 * Course message contract: an int sport code and a course name.
 */
package com.ralrevio.crux.fit;

public interface ICruxFitCourseMesg {

    int getSportCode();

    String getName();
}
