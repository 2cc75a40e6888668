package com.ralrevio.crux.fit;

/**
 * Power zone contract exposing only the zone's high value as Integer.
 */
public interface ICruxFitPowerZoneMesg {

    Integer getHighValue();
}
