/*
 * Named moon phase with numeric phase, illumination, age and angle values.
 */
package com.lannebex.aeris.model;

public class MoonPhase {
    public String name;
    public Number phase;
    public Number illum;
    public Number age;
    public Number angle;
}
