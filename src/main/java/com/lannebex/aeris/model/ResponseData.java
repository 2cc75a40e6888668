/*
 * Holds one entry of a response list, with a field for each kind of data the API returns, so any
 * single entry fills only a few fields. AerisResponse builds one of these from each "response"
 * element.
 */
package com.lannebex.aeris.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONObject;

public class ResponseData {
    public String basin;
    public double[] boundingBox;
    public AlertArea[] breakPointAlerts;
    public Number code;
    /**
     * Filled from the JSON key type under a different Java name.
     */
    @SerializedName("type")
    public String conditionCheckType;
    public IndexReading current;
    public String dateTimeISO;
    public ForecastText details;
    public GeoJsonGeometry errorCone;
    public Number event;
    public ConeForecast forecast;
    public TropicalForecast[] forecastTropical;
    public GeoJsonGeometry geoPoly;
    public String id;
    public LocationCodes includes;
    public IndiceData indice;
    public String interval;
    public boolean isActive;
    public TimeSpan lifespan;
    public Coordinates loc;
    public String maxStormCat;
    public String maxStormType;
    public MoonData moon;
    public String name;
    public Observation ob;
    /**
     * Left untyped, so Gson produces its generic maps and lists for each period.
     */
    public List<Object> periods;
    public Phrases phrases;
    public Place place;
    public String poly;
    public Position position;
    public PressureMin pressure;
    public Profile profile;
    public String raw;
    public String rawString;
    public PlaceBearing relativeTo;
    public IncidentReport report;
    public String request;
    public SunTimes sun;
    public boolean testStorm;
    public Number timestamp;
    public AlertTimes timestamps;
    public TrackPoint[] track;
    public ThreatLevels traits;
    public String tz;
    public MaxWindSpeed windSpeed;
    public Number year;

    /**
     * Parses with Gson alone and skips the sun-time text cleanup that AerisResponse applies to
     * array elements.
     */
    public static ResponseData fromJSON(JSONObject json) {
        return new Gson().fromJson(json.toString(), ResponseData.class);
    }
}
