package com.lannebex.aeris.model;

public class Phrases {
    /**
     * The JSON keys "short" and "long" are reserved words, so they are mapped to these names.
     */
    @x6.c_2("short")
    public String shortText;
    @x6.c_2("long")
    public String longText;
    public String shortMET;
    public String longMET;
}
