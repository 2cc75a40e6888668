/*
 * Holds one tropical storm's names, advisory, category and type, pressure in three fields, wind
 * and gust speeds in MPH, KTS and KPH, and a WindReading movement.
 */
package com.lannebex.aeris.model;

public class TropicalStorm
{
	public String stormName;
	public String stormShortName;
	public String advisoryNumber;
	public String stormCat;
	public String stormType;
	public Number pressure;
	public Number pressureMB;			// mb
	
	public Number pressureIN;			// in
	
	public Number windSpeedMPH;
	public Number windSpeedKTS;
	public Number windSpeedKPH;
	public Number gustSpeedMPH;
	public Number gustSpeedKTS;
	public Number gustSpeedKPH;
	public WindReading movement;
}
