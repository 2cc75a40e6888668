/*
 * Three boolean flags, each false when its JSON key is absent.
 */
package com.lannebex.aeris.model;

public class ProfileFlags {

    public boolean temp;
    public boolean prcp;
    public boolean snow;

}
