package com.ralrevio.crux.fit;

/**
 * Marker interface
 */
public interface ICruxFitMesg {
}
