/*
 * Builds integers and floats from bytes given least significant first, tests and extracts bits,
 * and writes bytes as uppercase hex.
 */
package app.codec;

/**
 * Reads little-endian values from single bytes: the first byte given is the least significant.
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static int toUnsigned(byte b) {
        // Masking undoes sign extension, so the byte -1 gives 255.
        return b & 0xFF;
    }

    public static int toUnsignedShort(byte lsb, byte msb) {
        return toUnsigned(lsb) | (toUnsigned(msb) << 8);
    }

    public static int toShort(byte lsb, byte msb) {
        // The cast to short restores the sign, so bytes 0xFF, 0xFF give -1 rather than 65535.
        return (short) toUnsignedShort(lsb, msb);
    }

    public static int toUnsigned24(byte b0, byte b1, byte b2) {
        return toUnsigned(b0) | (toUnsigned(b1) << 8) | (toUnsigned(b2) << 16);
    }

    public static long toUnsigned32(byte b0, byte b1, byte b2, byte b3) {
        // Masked as a long, so a top bit in b3 gives a large positive value rather than a negative
        // int.
        return toInt(b0, b1, b2, b3) & 0xFFFFFFFFL;
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return toUnsigned(b0) | (toUnsigned(b1) << 8) | (toUnsigned(b2) << 16) | (toUnsigned(b3) << 24);
    }

    public static long toUnsigned48(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
        return toUnsigned32(b0, b1, b2, b3) | ((long) toUnsignedShort(b4, b5) << 32);
    }

    public static float toFloat(byte[] bytes) {
        // Needs at least four bytes; only the first four are read.
        return Float.intBitsToFloat(toInt(bytes[0], bytes[1], bytes[2], bytes[3]));
    }

    public static boolean testBit(int value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    /**
     * Bits of each byte, least significant first.
     */
    public static boolean[] toBits(byte[] bytes) {
        final boolean[] bits = new boolean[bytes.length * 8];
        for (int i = 0; i < bits.length; i++) {
            // Bit i is bit i % 8 of byte i / 8.
            bits[i] = testBit(bytes[i / 8], i % 8);
        }
        return bits;
    }

    /**
     * Reads count bits from start, counting bit 0 as the least significant bit of the first byte.
     */
    public static long readBits(byte[] bytes, int start, int count) {
        long value = 0;
        // For the byte 0b10110000 with start 4 and count 3, bits 4, 5 and 6 are 1, 1 and 0, giving
        // 3. The bytes must cover start + count bits, and count should be at most 64, because long
        // shifts wrap after 63.
        for (int i = 0; i < count; i++) {
            final int bit = start + i;
            if (testBit(bytes[bit / 8], bit % 8)) {
                value |= 1L << i;
            }
        }
        return value;
    }

    public static String toHexString(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first; the mask after the shift drops sign bits, so -1 gives
            // "FF".
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
