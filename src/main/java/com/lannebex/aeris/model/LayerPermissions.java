/*
 * Holds an allow flag and five more booleans: radar, nexrad, advisories, currents and satellite.
 */
package com.lannebex.aeris.model;

public class LayerPermissions {
	public boolean allow;
	public boolean radar;
	public boolean nexrad;
	public boolean advisories;
	public boolean currents;
	public boolean satellite;	
}
