package com.ralrevio.crux.fit;

/**
 * Session contract adding timestamp, lap count, threshold power, intensity factor, training stress
 * score, pool length, sport and sub sport codes and LEV battery consumption to the period metrics.
 * getTotalElapsedTime and getNormalizedPower are redeclared with unchanged signatures.
 */
public interface ICruxFitSessionMesg extends ICruxFitPeriodMesg, ICruxFitMesg {

    Long getTimeMs();

    Integer getNumLaps();

    // Time

    @Override
    Float getTotalElapsedTime();

    // Energy

    @Override
    Integer getNormalizedPower();

    Integer getThresholdPower();

    Float getIntensityFactor();

    Float getTrainingStressScore();

    // Swimming

    Float getPoolLength();

    // Metadata

    int getSportCode();

    int getSubSportCode();

    Float getLevBatteryConsumption();

    //
    // CruxFit Fields
    //

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();
}
