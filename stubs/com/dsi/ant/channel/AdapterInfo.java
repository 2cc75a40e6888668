/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.AdapterInfo (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ANT adapter that the ANT radio service reports.
 */
public final class AdapterInfo implements Parcelable {

    private final String description;

    public AdapterInfo(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
    }

    public static final Creator<AdapterInfo> CREATOR = new Creator<AdapterInfo>() {
        @Override
        public AdapterInfo createFromParcel(Parcel source) {
            return new AdapterInfo(source.readString());
        }

        @Override
        public AdapterInfo[] newArray(int size) {
            return new AdapterInfo[size];
        }
    };

    @Override
    public String toString() {
        return "AdapterInfo: " + description;
    }
}
