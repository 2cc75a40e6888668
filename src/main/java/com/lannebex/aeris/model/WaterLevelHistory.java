/*
 * Holds two StageReading arrays, historic and recent, each null until assigned.
 */
package com.lannebex.aeris.model;

public class WaterLevelHistory {
	public StageReading[] historic;
	public StageReading[] recent;
}
