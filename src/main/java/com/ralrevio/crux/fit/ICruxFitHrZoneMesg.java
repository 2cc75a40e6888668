package com.ralrevio.crux.fit;

/**
 * Heart-rate zone contract exposing only the zone's high bpm value as Short.
 */
public interface ICruxFitHrZoneMesg {

    Short getHighBpm();
}
