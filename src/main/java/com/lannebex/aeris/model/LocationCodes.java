/*
 * Code lists covering an area; zip codes parse as integers, not strings.
 */
package com.lannebex.aeris.model;

import java.util.List;

public class LocationCodes {
    public List<String> fips;
    public List<String> counties;
    public List<String> wxzones;
    public List<Integer> zipcodes;
}
