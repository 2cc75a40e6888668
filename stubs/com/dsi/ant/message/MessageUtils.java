/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.MessageUtils (not served by any registry):
 * only the members the project calls, written from their callers. ANT payloads are little-endian.
 */
package com.dsi.ant.message;

public final class MessageUtils {

    private MessageUtils() {
    }

    /**
     * @return the number held little-endian in numBytes bytes of data from offset
     */
    public static long k(byte[] data, int offset, int numBytes) {
        long value = 0;
        for (int i = numBytes - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Places the low byte of value at offset.
     */
    public static void l(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
    }

    /**
     * Places value little-endian in numBytes bytes from offset.
     */
    public static void m(long value, byte[] data, int numBytes, int offset) {
        for (int i = 0; i < numBytes; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Places a flag as 1 or 0 at offset.
     */
    public static void n(boolean value, byte[] data, int offset) {
        data[offset] = (byte) (value ? 1 : 0);
    }

    /**
     * @return whether min <= value <= max
     */
    public static boolean d(int value, int min, int max) {
        return value >= min && value <= max;
    }

    /**
     * @return whether any bit of flag is set in value
     */
    public static boolean e(int flag, int value) {
        return (value & flag) != 0;
    }

    /**
     * @return the bits of value under mask, shifted down by shift
     */
    public static int g(int value, int mask, int shift) {
        return (value & mask) >> shift;
    }

    /**
     * @return value as hex, e.g. "0x1F"
     */
    public static String b(int value) {
        return String.format("0x%02X", value);
    }

    /**
     * @return the bytes as hex, e.g. "[01][A0]"
     */
    public static String c(byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (byte x : data) {
            sb.append(String.format("[%02X]", x & 0xFF));
        }
        return sb.toString();
    }
}
