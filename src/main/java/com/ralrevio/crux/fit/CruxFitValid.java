/*
 * Converts raw field values into Java values. Each helper returns null when the value equals the
 * invalid marker for its type, and otherwise applies an optional divisor and offset. The "z"
 * variants treat 0 as the marker instead of the all-ones or maximum value.
 */
package com.ralrevio.crux.fit;

public class CruxFitValid {

    /**
     * Added after a timestamp has been converted to milliseconds in validTimestampToTimeMs.
     */
    public final static long DATE_TIME_OFFSET = 631065600000L;

    public final static int INVALID_BOOL = 0xFF;
    public final static int INVALID_BYTE = 0xFF;
    public final static int INVALID_ENUM = 0xFF;
    public final static int INVALID_FIELD_NUM = 0xFF;
    public final static int INVALID_STRING = 0x0;
    public final static int INVALID_UINT16 = 0xFFFF;
    public final static int INVALID_UINT16Z = 0x0;
    public final static int INVALID_UINT8Z = 0x0;
    /**
     * Stored as -1, so a long matches it only when all 64 bits are set.
     */
    public final static long INVALID_UINT32 = -1L;
    public final static long INVALID_UINT32Z = 0x0L;
    public final static long INVALID_UINT64 = 0xFFFFFFFFFFFFFFFFL;
    public final static long INVALID_UINT64Z = 0x0L;
    public final static int INVALID_UINT8 = 0xFF;

    public final static int INVALID_SINT32 = 0x7FFFFFFF;
    public final static long INVALID_SINT64 = 0x7FFFFFFFFFFFFFFFL;

    public final static int INVALID_SINT8 = 0x7F;
    public final static int INVALID_SINT16 = 0x7FFF;

    public final static long INVALID_DATE_TIME = -1L;

    /**
     * Returns Short because the valid range of 0 to 254 does not fit Java's signed byte.
     */
    public static Short uint8(int value) {
        return (value != INVALID_UINT8)
                ? (short) value
                : null;
    }

    public static Float uint8(int value, float mul) {
        return (value != INVALID_UINT8)
                ? value / mul
                : null;
    }

    public static Short uint8z(int value) {
        return (value != INVALID_UINT8Z)
                ? (short) value
                : null;
    }

    public static Integer uint16(int value) {
        return (value != INVALID_UINT16)
                ? value
                : null;
    }

    /**
     * The division and subtraction are done in double before narrowing to float, so value 2600
     * with mul 5 and sub 500 gives 20.0.
     */
    public static Float uint16(int value, double mul, double sub) {
        return (value != INVALID_UINT16)
                ? (float) (value / mul - sub)
                : null;
    }

    public static Long uint32(long value) {
        return (value != INVALID_UINT32)
                ? value
                : null;
    }

    public static Long uint32z(long value) {
        return (value != INVALID_UINT32Z)
                ? value
                : null;
    }

    /**
     * The byte cast wraps values above 127, so 200 becomes -56; only 0x7F is treated as unset.
     */
    public static Byte sint8(int value) {
        return (value != INVALID_SINT8)
                ? (byte) value
                : null;
    }

    public static Float sint16(int value, float mul) {
        return (value != INVALID_SINT16)
                ? value / mul
                : null;
    }

    public static Integer sint32(int value) {
        return (value != INVALID_SINT32)
                ? value
                : null;
    }

    public static Float uint32(long value, float mul) {
        return (value != INVALID_UINT32)
                ? value / mul
                : null;
    }

    /**
     * Seconds become milliseconds plus DATE_TIME_OFFSET, so timestamp 1 gives 1000 + 631065600000
     * = 631065601000.
     */
    public static Long validTimestampToTimeMs(long timestamp) {
        return (timestamp != INVALID_DATE_TIME)
                ? (timestamp * 1000L + DATE_TIME_OFFSET)
                : null;
    }
}
