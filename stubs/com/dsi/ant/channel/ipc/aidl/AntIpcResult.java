/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.ipc.aidl.AntIpcResult (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a generic call to the ANT radio service: a bundle of returned data.
 */
public final class AntIpcResult implements Parcelable {

    private final Bundle bundle;

    public AntIpcResult(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public static final Creator<AntIpcResult> CREATOR = new Creator<AntIpcResult>() {
        @Override
        public AntIpcResult createFromParcel(Parcel source) {
            return new AntIpcResult(source.readBundle(AntIpcResult.class.getClassLoader()));
        }

        @Override
        public AntIpcResult[] newArray(int size) {
            return new AntIpcResult[size];
        }
    };
}
