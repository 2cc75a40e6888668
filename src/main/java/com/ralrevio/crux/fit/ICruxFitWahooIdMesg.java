package com.ralrevio.crux.fit;

/**
 * Wahoo ID contract: device id string, workout id and standard workout type.
 */
public interface ICruxFitWahooIdMesg {

    String getDeviceId();

    Integer getWorkoutId();

    Integer getStdWorkoutType();
}
