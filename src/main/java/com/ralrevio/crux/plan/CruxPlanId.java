/*
 * Identifies a plan by a provider type plus a provider-specific string, and converts that pair to
 * and from a compact byte form and an Android Bundle entry. encode writes a zero format byte, then
 * the provider code as one unsigned byte, then the terminated id string. decode reads the same
 * layout in the same order, so the two must change together. equals and hashCode compare both
 * fields, which lets the id act as a map key in the plan manager.
 */
package com.ralrevio.crux.plan;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.BinaryEncoder;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public class CruxPlanId {

    private static final TagLogger log = new TagLogger("CruxPlanId");

    @NonNull
    private final CruxPlanProviderType mCruxPlanProviderType;

    @NonNull
    private final String mProviderId;

    public CruxPlanId(@NonNull CruxPlanProviderType cruxPlanProviderType,
                      @NonNull String providerId) {
        mCruxPlanProviderType = cruxPlanProviderType;
        mProviderId = providerId;
    }

    @Nullable
    public static CruxPlanId decode(@NonNull Decoder decoder) {
        try {
            // A buffer with exactly one byte remaining counts as no id and returns null before the
            // format check runs.
            if (decoder.remaining() == 1) {
                return null;
            }

            // Checks the leading format byte against 0, the value encode writes first.
            decoder.expectFormat(0);

            final int cruxPlanProviderTypeCode = decoder.readUnsignedByte();
            final CruxPlanProviderType cruxPlanProviderType = CruxPlanProviderType.fromCode(cruxPlanProviderTypeCode);
            // An unknown provider code yields null and a log entry rather than an exception.
            if (cruxPlanProviderType == null) {
                log.error("decode invalid cruxPlanProviderTypeCode", cruxPlanProviderTypeCode);
                return null;
            }

            final String providerId = decoder.readNullTerminatedString();
            return new CruxPlanId(cruxPlanProviderType, providerId);
        } catch (Exception e) {
            log.error("decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static CruxPlanId fromBundle(@NonNull Bundle bundle, @NonNull String key) {
        // The bytes are stored under the caller's key plus ".CruxPlanId", matching populateBundle;
        // for key "a" the entry is "a.CruxPlanId".
        final byte[] cruxPlanIdBytes = bundle.getByteArray(key + ".CruxPlanId");
        if (cruxPlanIdBytes == null) {
            return null;
        }
        return CruxPlanId.decode(new Decoder(cruxPlanIdBytes));
    }

    @NonNull
    public byte[] encode() {
        BinaryEncoder be = new BinaryEncoder();
        be.writeByte(0);
        be.writeUint8(mCruxPlanProviderType.getCode());
        be.writeTerminatedString(mProviderId);
        return be.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CruxPlanId that = (CruxPlanId) o;

        if (mCruxPlanProviderType != that.mCruxPlanProviderType) return false;
        return mProviderId.equals(that.mProviderId);
    }

    @NonNull
    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanProviderType;
    }

    @NonNull
    public String getProviderId() {
        return mProviderId;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the usual multiplier of 31, so ids that are equal under equals
        // always hash the same.
        int result = mCruxPlanProviderType.hashCode();
        result = 31 * result + mProviderId.hashCode();
        return result;
    }

    public void populateBundle(@NonNull Bundle bundle, @NonNull String key) {
        bundle.putByteArray(key + ".CruxPlanId", encode());
    }

    @Override
    public String toString() {
        return "CruxPlanId [" + mCruxPlanProviderType + ":" + mProviderId + "]";
    }

}
