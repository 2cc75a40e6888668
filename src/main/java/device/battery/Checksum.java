package device.battery;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over a block of bytes, as the sensors
 * check transferred data.
 */
public class Checksum {

    /**
     * @return the CRC of the whole array, from 0 to 0xFFFF
     */
    public static int calculate(byte[] data) {
        // An empty array gives 0xFFFF. The ASCII bytes "123456789" give 0x29B1.
        int crc = 0xFFFF;
        for (byte b : data) {
            // Each byte enters the high half of the register, so processing starts from its top
            // bit.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Shifts push bits above bit 15; masking once per byte is enough, since the test only
            // looks at bit 15.
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static int compute(byte[] data) {
        return calculate(data);
    }

    /**
     * @return a copy of the data with its CRC appended, low byte first
     */
    public static byte[] appendChecksum(byte[] data) {
        final int crc = calculate(data);
        final byte[] result = new byte[data.length + 2];
        System.arraycopy(data, 0, result, 0, data.length);
        // A CRC of 0x29B1 is appended as 0xB1, then 0x29.
        result[data.length] = (byte) crc;
        result[data.length + 1] = (byte) (crc >> 8);
        return result;
    }
}
