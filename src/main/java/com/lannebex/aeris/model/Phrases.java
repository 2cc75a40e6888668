/*
 * Short and long text phrases; the JSON keys short and long are Java keywords, so SerializedName
 * maps them.
 */
package com.lannebex.aeris.model;

import com.google.gson.annotations.SerializedName;

public class Phrases {
    @SerializedName("short")
    public String shortText;
    @SerializedName("long")
    public String longText;
    public String shortMET;
    public String longMET;
}
