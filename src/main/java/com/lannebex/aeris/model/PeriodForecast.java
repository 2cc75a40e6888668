/*
 * Wraps an array of ForecastPeriod entries, which stays null until assigned.
 */
package com.lannebex.aeris.model;

public class PeriodForecast {
	public ForecastPeriod[] periods;
}
