/*
 * Moon phase and the rise, set, transit and underfoot times, each given as a number and as an ISO
 * string.
 */
package com.lannebex.aeris.model;

public class MoonData {
    public MoonPhase phase;
    public Number underfoot;
    public Number rise;
    public Number set;
    public Number transit;
    public String underfootISO;
    public String riseISO;
    public String setISO;
    public String transitISO;

}
