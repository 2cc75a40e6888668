/*
 * Place record filled by Gson, in which code fields such as state, country and region each have a
 * matching Full field.
 */
package com.lannebex.aeris.model;

public class Place {
    public String name;
    public String state;
    public String country;
    public String fips;
    public String iso;
    public String iso3;
    public String isoNum;
    public String city;
    public String county;
    public String continent;
    public String region;
    public String continentFull;
    public String countryFull;
    public String regionFull;
    public String stateFull;
}
