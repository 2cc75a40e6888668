package com.ralrevio.crux.fit;

/**
 * Lap contract combining all period metrics with a timestamp in milliseconds, marked as
 * ICruxFitMesg.
 */
public interface ICruxFitLapMesg extends ICruxFitPeriodMesg, ICruxFitMesg {

    Long getTimeMs();
}
