package com.ralrevio.crux.fit;

/**
 * Speed zone contract: message index, zone name and high speed value.
 */
public interface ICruxFitSpeedZoneMesg extends ICruxFitMesg {

    Integer getMessageIndex();

    String getName();

    Float getHighValue();
}
