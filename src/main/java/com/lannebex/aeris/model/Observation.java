/*
 * Holds one observation record as Gson maps it from JSON. Readings use Number, so a key that is
 * absent stays null, while the primitive fields fall back to zero or false. Most readings come in
 * paired units, such as C and F, MB and IN, or MPH, KPH and KTS.
 */
package com.lannebex.aeris.model;

public class Observation {
    public Number timestamp;
    public String dateTimeISO;
    public boolean isDay;
    public String weather;
    public String weatherShort;
    public String weatherCoded;
    public String weatherPrimary;
    public String weatherPrimaryCoded;
    public String cloudsCoded;
    public String icon;
    public Number tempC;
    public Number tempF;
    public Number dewpointC;
    public Number dewpointF;
    public Number humidity;
    public Number pressureMB;
    public Number pressureIN;
    public Number spressureMB;
    public Number spressureIN;
    public Number altimeterMB;
    public Number altimeterIN;
    public Number windSpeedKTS;
    public Number windSpeedMPH;
    public Number windSpeedKPH;
    public String windDir;
    public Number windDirDEG;
    public Number windGustKTS;
    public Number windGustMPH;
    public Number windGustKPH;
    public Number feelslikeC;
    public Number feelslikeF;
    public Number windchillC;
    public Number windchillF;
    public Number heatindexC;
    public Number heatindexF;
    public Number solradWM2;
    public Number visibilityMI;
    public Number visibilityKM;
    public Number precipIN;
    public Number precipMM;
    public Number snowDepthIN;
    public Number snowDepthCM;
    public Number tempMax6hrF;
    public Number tempMax6hrC;
    public Number tempMin6hrF;
    public Number tempMin6hrC;
    /**
     * AerisResponse.parseResponse turns boolean values of these keys into null before Gson runs,
     * because a boolean cannot fill a Number or String field.
     */
    public Number sunrise;
    public String sunriseISO;
    public Number sunset;
    public String sunsetISO;

    public String flightRule;

    public String location;
    public String cellID;
    public String radarID;
    /**
     * Primitive doubles, so a missing value reads as 0 and cannot be told apart from a real zero.
     */
    public double flowCFS;
    public double flowCMS;
    public double heightFT;
    public double heightM;

    /**
     * Nested records for stream flow, hail, movement, pulse and water level; each stays null when
     * its key is absent.
     */
    public StreamFlow secondary;
    public HailForecast hail;
    public WindInfo movement;
    public Number tvs;
    public String top;
    public Number topFT;

    public Signal pulse;
    public Number ht;
    public Number sky;
    public Number light;

    public Number dbzm;

    public WaterLevel impact;

    /**
     * Primitive int, so an absent status code reads as 0.
     */
    public int statusCode;
    public String status;
    public Number vil;
    public Number mda;
    public CellPosition cpos;

}
