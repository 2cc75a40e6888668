package com.ralrevio.crux.fit;

/**
 * Event contract: timestamp, event and event type codes, a timer trigger code for TIMER events,
 * front and rear gear values for GEAR_CHANGE events, and developer fields.
 */
public interface ICruxFitEventMesg {

    //
    // Fields
    //

    Long getTimeMs();

    int getEventCode();

    int getEventTypeCode();

    // TIMER
    int getTimerTriggerCode();

    // GEAR_CHANGE
    Short getFrontGear();

    Short getFrontGearNum();

    Short getRearGear();

    Short getRearGearNum();

    //
    // CruxFit Fields
    //

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();
}
