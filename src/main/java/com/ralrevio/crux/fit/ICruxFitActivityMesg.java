/*
 * Contract for an activity message exposing total timer time as nullable Float.
 */
package com.ralrevio.crux.fit;

public interface ICruxFitActivityMesg {

    Float getTotalTimerTime();
}
