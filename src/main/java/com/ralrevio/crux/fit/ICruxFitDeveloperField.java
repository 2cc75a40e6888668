/*
 * Developer field contract: a named value readable as Float, Integer or Long, optionally by index.
 */
package com.ralrevio.crux.fit;

public interface ICruxFitDeveloperField {

    String getName();

    Float getFloatValue();

    Integer getIntegerValue();

    Long getLongValue();

    Long getLongValue(int index);
}
