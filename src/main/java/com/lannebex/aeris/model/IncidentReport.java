/*
 * Holds one incident report: identifiers, ISO and numeric times, a Station, area in three units,
 * containment and confidence numbers, and nested PrecipDetails, StormAmounts, SatelliteDetails and
 * a previous TimedEntry.
 */
package com.lannebex.aeris.model;

public class IncidentReport {
	public String id;
	public String reporter;
	public String code;
	public String imtType;
	public String type;
	public String name;
	public String cause;
	public String dateTimeISO;
	public String expContainedISO;
	public String startDateISO;
	public Number timestamp;
	public Number expContainedTimestamp;
	/**
	 * startTimestamp is a String, while timestamp and expContainedTimestamp are Numbers.
	 */
	public String startTimestamp;
	public Station station;
	/**
	 * details holds PrecipDetails while detail holds StormAmounts, so the names differ by one
	 * letter.
	 */
	public PrecipDetails details;
	public String comments;
	public Number mag;
	public String region;
	public String location;
	public String terrain;
	public String fuels;
	public Number areaMI;
	public Number areaAC;
	public Number areaKM;
	public Number perContained;
	public Number conf;
	public String wfo;
	public Number depthMI;
	public Number depthKM;
	public TimedEntry prev;
	public boolean tied;
	public StormAmounts detail;
	public SatelliteDetails sat;
}
