/*
 * Profile record for a response entry, with fields covering several kinds of place or event. Gson
 * fills whichever keys the JSON supplies and leaves the other fields null, zero or false.
 */
package com.lannebex.aeris.model;

import java.util.List;

public class Profile {

	public double[] boundingBox;
	public String name;
	public FloodStages cats;
	public WaterLevelHistory crests;
	public Number pop;
	public String type;
	public Number typeCode;
	public String typeENG;
	public String capital;
	public Number elevM;
	public Number elevFT;
	/**
	 * Primitive booleans read false when their keys are absent, so a false value cannot be told
	 * apart from a missing one.
	 */
	public boolean isDST;
	public String tz;
	public Number tzoffset;
	public String tzname;
	public Number areaKM;
	public Number areaMI;
	public String iata;
	public String wmoid;
	public String id;
	public String local;
	public String basin;
	public HeightTimestamp[] lowWaterRecords;
	public ProfileFlags flags;
	public boolean testStorm;
	public TimeSpan lifespan;
	public PressureMin pressure;
	public WaterLevel[] impacts;

	public String waterbody;
	public List<String> neighbors;
	public String[] basins;
	public String maxStormType;
	public MaxWindSpeed windSpeed;
	public String maxStormCat;
	public Number year;
	public Number event;
	public List<String> stations;
	/**
	 * No element type is given, so Gson yields its generic maps, lists, strings, doubles or
	 * booleans for each element.
	 */
	public List<Object> sources;

	public boolean hasImpacts;
	public boolean isActive;

}
