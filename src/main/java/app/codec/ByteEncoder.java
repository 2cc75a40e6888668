/*
 * Packs one value at a time into little-endian byte arrays and sets or clears single bits.
 */
package app.codec;

/**
 * Little-endian byte arrays for single values.
 */
public class ByteEncoder {

    public static byte[] toShortBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * Gives the same bytes as toShortBytes; -2 gives 0xFE, 0xFF.
     */
    public static byte[] toSignedShortBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] floatToBytes(float value) {
        final int bits = Float.floatToIntBits(value);
        return new byte[]{(byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24)};
    }

    public static int setBit(int flags, int bit, boolean set) {
        // setBit(5, 1, true) gives 7.
        return set ? (flags | (1 << bit)) : (flags & ~(1 << bit));
    }
}
