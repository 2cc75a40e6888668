package com.ralrevio.crux.fit;

/**
 * Sport contract exposing sport and sub sport as int codes.
 */
public interface ICruxFitSportMesg {

    int getSportCode();

    int getSubSportCode();
}
