package com.lannebex.aeris.model;

/**
 * Holds one text forecast; range, risk and the Number fields stay null when not set.
 */
public class ForecastText {
	public DateTimeRange range;
	public String type; // Type of forecast
	public String name; // Name of forecast, if any
	public String product; // Product of this forecast
	public String body; // Forecast Text
	public String bodyFull; // Forecast Text [Detailed]
	public Number day; // Forecast Day
	public String category; // General forecast category
	public String loc; // Name of issuing location
	public String issuedDateTimeISO;
	public Number issuedTimestamp;
	public RiskType risk;
}
