package com.ralrevio.crux.fit;

/**
 * Segment lap contract: name, timer time, uuid and start time in milliseconds.
 */
public interface ICruxFitSegmentLapMesg extends ICruxFitMesg {

    String getName();

    Float getTotalTimerTime();

    String getUuid();

    Long getStartTimeMs();
}
