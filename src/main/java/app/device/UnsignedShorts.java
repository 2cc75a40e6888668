package app.device;

public final class UnsignedShorts {

    /**
     * Return the low 16 bits of an int.
     *
     * @param value int value
     * @return the value masked to its low 16 bits
     */
    public static int toUnsigned16(int value) {
        // Example: -1 gives 65535, and 0x12345 gives 0x2345.
        return value & 0xFFFF;
    }
}
