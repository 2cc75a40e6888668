/*
 * Wraps a native gear configuration object. Each constructor builds the native object, either from
 * an existing C handle or from a front flag and a cog count, and hands it to initCppObj. Every
 * other method passes the inherited mCppObj to a matching native call. Each method checks CRUX_OK
 * first and returns a neutral value instead when it is false: nothing, false, 0, null or an empty
 * array. Encoding is a two-step exchange, where native encode runs first and its bytes are then
 * read back through getCruxResponse.
 */
package com.ralrevio.crux.data_types;

import com.ralrevio.crux.CruxObject;

import app.logging.Logger;

public class CruxBikeGearCfg extends CruxObject {

    private static final String TAG = "CruxBikeGearCfg";

    @Override
    protected String TAG() {
        return "CruxBikeGearCfg";
    }

    /**
     * Creates a new native object from the given C handle. When CRUX_OK is false the constructor
     * returns before initCppObj, so the instance holds no native object.
     */
    public CruxBikeGearCfg(long aBikeGearCfgAsCObj) {
        if (!CRUX_OK) {
            Logger.info(TAG, "CruxBikeGearCfg CRUX_NOT_OK");
            return;
        }
        initCppObj(create_cpp_obj_from_c_obj(aBikeGearCfgAsCObj));
    }

    public CruxBikeGearCfg(boolean isFront1stIsSmallest, int cogCnt) {
        if (!CRUX_OK) {
            Logger.info(TAG, "CruxBikeGearCfg CRUX_NOT_OK");
            return;
        }
        initCppObj(create_cpp_obj(isFront1stIsSmallest, cogCnt));
    }

    /**
     * aData must be non-null because its length is read before the native call. A returned handle
     * of 0 means decoding failed and gives null. Any other handle goes to the long constructor.
     */
    public static CruxBikeGearCfg decode(byte[] aData, boolean isCompact) {
        if (!CRUX_OK) {
            Logger.info(TAG, "decode CRUX_NOT_OK");
            return null;
        }
        long cppObj = decode(aData, aData.length, isCompact);
        if (cppObj == 0) {
            Logger.info(TAG, "decode FAILED");
            return null;
        }
        return new CruxBikeGearCfg(cppObj);
    }

    public long getCObj() {
        if (!CRUX_OK) {
            Logger.info(TAG, "getCObj CRUX_NOT_OK");
            return 0;
        }
        return get_c_obj(mCppObj);
    }

    public boolean isFront() {
        if (!CRUX_OK) {
            Logger.info(TAG, "isFront CRUX_NOT_OK");
            return false;
        }
        return is_front(mCppObj);
    }

    public int getCogCount() {
        if (!CRUX_OK) {
            Logger.info(TAG, "getCogCount CRUX_NOT_OK");
            return 0;
        }
        return get_cog_count(mCppObj);
    }

    /**
     * The index reaches the native side without a Java bounds check, so native code decides what
     * an out-of-range index returns.
     */
    public int getCogToothCount(int aIndex) {
        if (!CRUX_OK) {
            Logger.info(TAG, "getCogToothCount CRUX_NOT_OK");
            return 0;
        }
        return get_cog_tooth_count(mCppObj, aIndex);
    }

    /**
     * Returns the native success flag, so a rejected index or count shows up as false rather than
     * an exception.
     */
    public boolean setCogToothCount(int aIndex, int aCnt) {
        if (!CRUX_OK) {
            Logger.info(TAG, "setCogToothCount CRUX_NOT_OK");
            return false;
        }
        return set_cog_tooth_count(mCppObj, aIndex, aCnt);
    }

    public boolean addCog() {
        if (!CRUX_OK) {
            Logger.info(TAG, "addCog CRUX_NOT_OK");
            return false;
        }
        return add_cog(mCppObj);
    }

    public boolean removeCog() {
        if (!CRUX_OK) {
            Logger.info(TAG, "removeCog CRUX_NOT_OK");
            return false;
        }
        return remove_cog(mCppObj);
    }

    /**
     * Native encode leaves its output as response 0, and the bytes are taken from that response's
     * array under the empty-string key. Each missing step gives a zero-length array rather than
     * null, so callers can simply test the length.
     */
    public byte[] encode() {
        if (!CRUX_OK) {
            Logger.info(TAG, "encode CRUX_NOT_OK");
            return new byte[0];
        }
        // Must run before getCruxResponse(0), which reads what this call produced.
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Logger.info(TAG, "encode no CruxResponse");
            return new byte[0];
        }
        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Logger.info(TAG, "encode no CruxResponseArray");
            return new byte[0];
        }
        return cruxResponseArray.asByteArray();
    }

    /**
     * Receives the handle to free. It is skipped when CRUX_OK is false, matching the constructors
     * that never created one.
     */
    @Override
    protected void onDestroyCppObj(long aCppObj) {
        if (!CRUX_OK) {
            Logger.info(TAG, "onDestroyCppObj CRUX_NOT_OK");
            return;
        }
        destroy_cpp_obj(aCppObj);
    }

    @Override
    public String toString() {
        // Makes two native calls, so when CRUX_OK is false it prints isFront=false cogCount=0.
        return "CruxBikeGearCfg [isFront=" + isFront() + " cogCount=" + getCogCount() + "]";
    }

    // Native methods
    private native long   create_cpp_obj_from_c_obj(long aBikeGearCfgAsCObj);
    private native long   create_cpp_obj(boolean isFront1stIsSmallest, int cogCnt);
    private native void   destroy_cpp_obj(long aBikeGearCfgAsCObj);
    /**
     * Static because decode runs before any wrapper instance exists. It returns 0 on failure, as
     * the decode method above relies on.
     */
    private static native long   decode(byte[] aData, int aDataLen, boolean isCompact);
    private native boolean is_front(long aBikeGearCfgAsCObj);
    private native int    get_cog_count(long aBikeGearCfgAsCObj);
    private native int    get_cog_tooth_count(long aBikeGearCfgAsCObj, int aIndex);
    private native boolean set_cog_tooth_count(long aBikeGearCfgAsCObj, int aIndex, int aToothCnt);
    private native boolean add_cog(long aBikeGearCfgAsCObj);
    private native boolean remove_cog(long aBikeGearCfgAsCObj);
    private native long   get_c_obj(long aBikeGearCfgAsCObj);
    private native void   encode(long aBikeGearCfgAsCObj);

}
