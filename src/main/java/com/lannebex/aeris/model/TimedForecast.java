/*
 * Holds a typed index forecast: a current value, a range and a period forecast.
 */
package com.lannebex.aeris.model;

public class TimedForecast {
	public String type;
	public CurrentIndex current;
	public Range range;
	public PeriodForecast forecast;
}
