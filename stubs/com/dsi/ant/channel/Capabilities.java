/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.Capabilities (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The features a channel must or should have, sent to the ANT radio service when acquiring one.
 */
public final class Capabilities implements Parcelable {

    private boolean backgroundScanning;

    public Capabilities() {
    }

    /**
     * Asks for background scanning.
     */
    public void n(boolean backgroundScanning) {
        this.backgroundScanning = backgroundScanning;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundScanning ? 1 : 0);
    }

    public static final Creator<Capabilities> CREATOR = new Creator<Capabilities>() {
        @Override
        public Capabilities createFromParcel(Parcel source) {
            Capabilities capabilities = new Capabilities();
            capabilities.n(source.readInt() != 0);
            return capabilities;
        }

        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };

    @Override
    public String toString() {
        return "Capabilities: background scanning=" + backgroundScanning;
    }
}
