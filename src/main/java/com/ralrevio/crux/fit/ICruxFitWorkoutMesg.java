package com.ralrevio.crux.fit;

/**
 * Workout contract: int sport code, capabilities as nullable Long, and workout name.
 */
public interface ICruxFitWorkoutMesg {

    int getSportCode();

    Long getCapabilities();

    String getWktName();
}
