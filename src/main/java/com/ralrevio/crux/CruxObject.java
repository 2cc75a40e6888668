/*
 * Base for Java objects that each hold a native object handle and collect keyed responses per
 * request id. A static block loads the native library once and records success in CRUX_OK instead
 * of throwing. put methods store one value per key, and add methods append to a per-key array.
 * getCruxResponse later hands over the whole response and removes it. A subclass stores its handle
 * through initCppObj and releases it in onDestroyCppObj, which finalize invokes; a shared counter
 * tracks live instances.
 */
package com.ralrevio.crux;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.logging.CounterLogger;
import app.logging.Logger;

import lombok.SneakyThrows;

import collections.ArrayQueue;
import app.util.Pair;

/**
 * class CruxObject
 * &lt; Crux >
 * <p>
 * CruxObject is the abstraction that connects a C++ object with a Java presence for control of that C++ entity.
 * <p>
 * Subclasses extend CruxObject and control the associated C++ entity through native calls.
 */
@SuppressWarnings("javadoc")
public abstract class CruxObject
{
    private static final String TAG = "CruxObject";

    /**
     * Shared by all instances. Each constructor increments it and finalize decrements it, so it
     * counts objects created but not yet finalized.
     */
    private static CounterLogger sAllocCounter = new CounterLogger(TAG, 500);

    public static CounterLogger getAllocCounter() {
        return sAllocCounter;
    }

    /**
     * Each typed add wrapper boxes its value and delegates to addCruxResponseValue, which returns
     * 0 in every path.
     */
    public int addCruxResponseBoolean(final int requestId, final String key, final boolean value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseDouble(final int requestId, final String key, final double value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseInteger(final int requestId, final String key, final int value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseLong(final int requestId, final String key, final long value) {
        return addCruxResponseValue(requestId, key, value);
    }

    public int addCruxResponseString(final int requestId, final String key, final String value) {
        return addCruxResponseValue(requestId, key, value);
    }

    /**
     * Appends rather than replaces. The first add for a key creates a CruxResponseArray and later
     * adds extend it, so adding 3 then 5 under key "x" for request 7 yields the array [3, 5].
     */
    protected int addCruxResponseValue(final int requestId, String key, Object object) {
        // A null key is mapped to the empty string, so null and the empty key share one slot.
        if (key == null) key = "";

        // The response for a request id is created on its first value.
        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }

        Object current = cruxResponse.get(key);
        if (current == null) {
            CruxResponseArray cruxResponseArray = new CruxResponseArray();
            cruxResponse.put(key, cruxResponseArray);
            cruxResponseArray.add(object);
        } else if (current instanceof CruxResponseArray) {
            ((CruxResponseArray) current).add(object);
        } else {
            // A scalar set earlier by a put is dropped, not kept as the new array's first element;
            // only a warning records this.
            Logger.logWarn(TAG(), "addCruxResponseValue key", key, "exists but is not an Array");
            CruxResponseArray cruxResponseArray = new CruxResponseArray();
            cruxResponse.put(key, cruxResponseArray);
            cruxResponseArray.add(object);
        }

        return 0;
    }

    /**
     * Maps int request ids to responses without boxing the keys.
     */
    protected class CruxResponseMap extends SparseArray<CruxResponse> { /* empty */}

    private final CruxResponseMap mCruxResponseMap = new CruxResponseMap();

    protected static native void crux_free(long cppObj);

    /**
     * Supplies the log tag used in the warnings and debug messages of this class.
     */
    protected abstract String TAG();


    /**
     * True only if the native library loaded. The static block catches the link error, so the
     * class still initializes when loading fails; a later native call would then raise
     * UnsatisfiedLinkError.
     */
    protected static final boolean CRUX_OK;

    static {
        boolean ok = false;

        try {
            System.loadLibrary("CruxAndroid");
            ok = true;
        } catch (UnsatisfiedLinkError e) { /* leave ok == false */ }

        CRUX_OK = ok;
    }

    /**
     * Starts at 1, and incrementAndGet returns the new value, so the first id handed out is 2. The
     * atomic counter gives distinct ids per object across threads until the int wraps.
     */
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);

    protected int nextRequestId() {
        return mNextRequestId.incrementAndGet();
    }

    public double getJavaDouble(int id) {
        return 0;
    }

    /**
     * Each put wrapper boxes its value and stores it through putCruxResponseValue.
     */
    public int putCruxResponseBoolean(final int requestId, final String key, final boolean value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseBytes(final int requestId, final String key, final byte[] value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseDouble(final int requestId, final String key, final double value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * Stores both numbers as one Pair under the key rather than as two entries.
     */
    public int putCruxResponseDouble2(final int requestId, final String key, final double first, final double second) {
        return putCruxResponseValue(requestId, key, new Pair<>(first, second));
    }

    public int putCruxResponseDouble4(final int requestId, final double a, final double b, final double c, final double d) {
        Logger.logAssert("Forgot to implement putCruxResponseDouble4");
        return 0;
    }


    public int putCruxResponseInteger(final int requestId, final String key, final int value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseLong(final int requestId, final String key, final long value) {
        return putCruxResponseValue(requestId, key, value);
    }

    public int putCruxResponseString(final int requestId, final String key, final String value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * Unlike add, put overwrites whatever the key held, including an array built by earlier adds.
     */
    protected int putCruxResponseValue(final int requestId, String key, Object object) {
        if (key == null) key = "";

        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }

        cruxResponse.put(key, object);
        return 0;
    }


    /**
     * The bytes are decoded as UTF-8 into a String before storing, so getString finds the value.
     */
    public final int putCruxResponseStringUtf8(final int requestId, final String key, final byte[] value) {
        return putCruxResponseString(requestId, key, new String(value, StandardCharsets.UTF_8));
    }

    /**
     * Stores a fresh placeholder Object so the key exists. Typed getters return null for it, but
     * containsKey reports it.
     */
    public int putCruxResponseVoid(final int requestId, final String key) {
        return putCruxResponseValue(requestId, key, new Object());
    }


    /**
     * Per-request map from key to value. Each typed getter returns null, or the default, when the
     * key is absent or holds another type, so a stored Long is not returned by getInteger.
     */
    @SuppressWarnings("unused")
    public class CruxResponse extends HashMap<String, Object> {

        protected CruxResponse() { }

        public CruxResponseArray getArray(String key) {
            Object tmp = get(key);
            return (tmp instanceof CruxResponseArray) ? (CruxResponseArray) tmp : null;
        }

        public Boolean getBoolean(String key) {
            Object tmp = get(key);
            return (tmp instanceof Boolean) ? (Boolean) tmp : null;
        }

        public Double getDouble(String key) {
            Object tmp = get(key);
            return (tmp instanceof Double) ? (Double) tmp : null;
        }

        public Integer getInteger(String key) {
            Object tmp = get(key);
            return (tmp instanceof Integer) ? (Integer) tmp : null;
        }

        public String getString(String key) {
            Object tmp = get(key);
            return (tmp instanceof String) ? (String) tmp : null;
        }

        /**
         * For example, getInteger("n", -1) gives -1 when "n" holds a Double.
         */
        public int getInteger(String key, int theDefault) {
            Object tmp = get(key);
            return (tmp instanceof Integer) ? (Integer) tmp : theDefault;
        }
    }

    /**
     * Values gathered by add calls, in order. The index getters follow the same type-or-null rule
     * as CruxResponse.
     */
    @SuppressWarnings("unused")
    public class CruxResponseArray extends ArrayQueue<Object> {

        protected CruxResponseArray() { }

        /**
         * Narrows each Integer element to a byte, and any non-Integer element becomes 0. For
         * example, elements [255, "a", 1] give the bytes [-1, 0, 1].
         */
        public byte[] asByteArray() {
            byte[] byte_array = new byte[size()];

            for (int ii = 0; ii < byte_array.length; ++ii) {
                Integer byte_value = getInteger(ii);
                byte_array[ii] = (byte) ((byte_value != null) ? byte_value : 0);
            }

            return byte_array;
        }

        public Boolean getBoolean(int index) {
            Object tmp = get(index);
            return (tmp instanceof Boolean) ? (Boolean) tmp : null;
        }

        public Double getDouble(int index) {
            Object tmp = get(index);
            return (tmp instanceof Double) ? (Double) tmp : null;
        }

        public double getDouble(int index, double theDefault) {
            Double tmp = getDouble(index);
            return ((tmp != null) ? tmp : theDefault);
        }

        public Integer getInteger(int index) {
            Object tmp = get(index);
            return (tmp instanceof Integer) ? (Integer) tmp : null;
        }

        public String getString(int index) {
            Object tmp = get(index);
            return (tmp instanceof String) ? (String) tmp : null;
        }
    }


    /**
     * Native handle; it holds the field default 0 until initCppObj stores the value a subclass
     * provides.
     */
    protected long mCppObj;


    protected CruxObject() {
        sAllocCounter.increment();
    }


    /**
     * Called from finalize with the stored handle; subclasses release their native object here.
     */
    protected abstract void onDestroyCppObj(long cppObj);


    protected void initCppObj(long cppObj) {
        mCppObj = cppObj;
    }


    @SneakyThrows
    @Override
    protected void finalize() {
        super.finalize();
        onDestroyCppObj(mCppObj);
        sAllocCounter.decrement();
    }


    /**
     * Removes the response as it returns it, so a second call with the same id gets null. A
     * request id that never received a put or add also gets null, with a debug log.
     */
    protected CruxResponse getCruxResponse(final int requestId) {
        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);

        if (cruxResponse == null) { Logger.logDebug(TAG(), "getCruxResponseValue no CruxResponse for requestId", requestId); return null; }

        mCruxResponseMap.remove(requestId);
        return cruxResponse;
    }


}   /* END class CruxObject */
