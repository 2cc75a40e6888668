/*
 * Holds an immutable pair of provider type and provider id that names one route. It moves that
 * pair in and out of Bundles, Intents, file paths and a compact binary form. Each transport pairs
 * a writer with a reader that uses the same keys or the same field order. Each reader returns null
 * when its data is missing or unusable. Equality and hashing use both fields, so ids work as map
 * keys.
 */
package com.ralrevio.crux.route;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;

import app.codec.BinaryEncoder;

import java.io.File;

import app.logging.Logger;

/**
 * Uniquely identifies a route.
 */
public class CruxRouteId {

    private static final String TAG = "CruxRouteId";

    /**
     * Suffixes joined to a caller-chosen prefix, so several ids can share one Bundle or Intent;
     * the prefix "dest" gives "dest.CruxRouteId.providerType".
     */
    public static final String KEY_ROUTE_PROVIDER_TYPE = ".CruxRouteId.providerType";
    public static final String KEY_ROUTE_PROVIDER_ID = ".CruxRouteId.providerId";

    private final int mProviderType;

    @NonNull
    private final String mProviderId;

    public CruxRouteId(@CruxRouteProviderType.CruxRouteProviderTypeEnum int providerType, @NonNull String providerId) {
        mProviderType = providerType;
        mProviderId = providerId;
    }


    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        CruxRouteId that = (CruxRouteId) o;
        if (this.mProviderType != that.mProviderType) {
            return false;
        }
        return mProviderId.equals(that.mProviderId);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combine: type 8 with id "abc" gives 31*8 + 96354 = 96602. It
        // stays consistent with equals because both use only these two fields.
        int result = mProviderType;
        result = 31 * result + mProviderId.hashCode();
        return result;
    }

    @Nullable
    public static CruxRouteId fromBundle(@NonNull Bundle b, @NonNull String p) {
        // -1 marks an absent key, so a stored type of -1 is read as missing. Both values must be
        // present for a non-null result.
        final int providerType = b.getInt(p + KEY_ROUTE_PROVIDER_TYPE, -1);
        final String providerId = b.getString(p + KEY_ROUTE_PROVIDER_ID);
        if ((providerType != -1) && (providerId != null)) {
            return new CruxRouteId(providerType, providerId);
        } else {
            return null;
        }
    }

    @Nullable
    public static CruxRouteId fromFile(@NonNull File file) {
        // Takes the route id from the file name and the provider from the parent directory name,
        // so ".../STRAVA/123" yields type 8 with id "123". A file with no parent, or in an
        // unrecognised directory, gives null.
        String fileName = file.getName();
        File parentFile = file.getParentFile(); // <ProviderKey>
        if (parentFile == null) {
            return null;
        }
        int providerType = CruxRouteProviderType.fromKey(parentFile.getName());
        if (providerType == CruxRouteProviderType.NONE) {
            return null;
        }
        return new CruxRouteId(providerType, fileName);
    }

    @Nullable
    public static CruxRouteId fromIntent(@NonNull Intent i, @NonNull String p) {
        // Same -1 sentinel and null rule as fromBundle, read from Intent extras that
        // populateIntent wrote with the same prefix.
        final int providerType = i.getIntExtra(p + KEY_ROUTE_PROVIDER_TYPE, -1);
        final String providerId = i.getStringExtra(p + KEY_ROUTE_PROVIDER_ID);
        if ((providerType != -1) && (providerId != null)) {
            return new CruxRouteId(providerType, providerId);
        } else {
            return null;
        }
    }

    @CruxRouteProviderType.CruxRouteProviderTypeEnum
    public int getCruxRouteProviderType() {
        return mProviderType;
    }

    @NonNull
    public String getProviderId() {
        return mProviderId;
    }

    /**
     * Writes the keys that fromBundle reads; use the same prefix on both sides to round-trip.
     */
    public void populateBundle(@NonNull Bundle b, @NonNull String k) {
        b.putInt(k + KEY_ROUTE_PROVIDER_TYPE, mProviderType);
        b.putString(k + KEY_ROUTE_PROVIDER_ID, mProviderId);
    }

    public void populateIntent(@NonNull Intent i, @NonNull String k) {
        i.putExtra(k + KEY_ROUTE_PROVIDER_TYPE, mProviderType);
        i.putExtra(k + KEY_ROUTE_PROVIDER_ID, mProviderId);
    }

    @Override
    public String toString() {
        // Prints the type, then the id, for example "8:abc"; the numeric type is not translated to
        // a name.
        return "" + mProviderType + ":" + mProviderId;
    }


    // Encode/Decode support

    private static final int VERSION1 = 0;

    @Nullable
    public static CruxRouteId decode(@NonNull Decoder decoder) {
        try {
            // The leading format marker is checked against VERSION1, which encode writes first.
            // The type follows as an unsigned 16-bit value, then the id up to its terminator, in
            // the order encode writes them.
            decoder.expectFormat(VERSION1);

            int providerType = decoder.readUnsignedShort();
            String providerId = decoder.readNullTerminatedString();

            return new CruxRouteId(providerType, providerId);
        } catch (Exception e) {
            Logger.logError(TAG, "decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public byte[] encode() {
        final BinaryEncoder encoder = new BinaryEncoder();

        encoder.writeByte(VERSION1);

        // The type is written in 16 bits, so only values from 0 to 65535 fit. NONE, at 0xffff, is
        // the largest.
        encoder.writeUint16(mProviderType);
        encoder.writeTerminatedString(mProviderId);

        return encoder.toByteArray();
    }

}
