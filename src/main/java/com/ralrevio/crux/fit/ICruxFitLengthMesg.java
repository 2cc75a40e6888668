package com.ralrevio.crux.fit;

/**
 * Length contract: timestamp, elapsed time and average speed, plus swimming length type code,
 * average cadence and total strokes.
 */
public interface ICruxFitLengthMesg extends ICruxFitMesg {

    Long getTimeMs();

    Float getTotalElapsedTime();

    Float getAvgSpeed();

    //
    // Swimming
    //

    int getLengthTypeCode();

    Short getAvgSwimmingCadence();

    Integer getTotalStrokes();
}
