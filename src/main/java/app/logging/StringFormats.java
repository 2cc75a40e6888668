/*
 * Static helpers that render byte counts, raw byte arrays, arrays, collections and pass/fail flags
 * as short strings for log output. The methods do not call one another. The shared countFormat is
 * the only mutable state, and formatBytes locks it before each use because DecimalFormat is not
 * thread-safe.
 */
package app.logging;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;

import app.util.BtleConstants;

public class StringFormats {

    private static final String[] units = {"B", "kB", "MB", "GB", "TB"};
    /**
     * Groups thousands and keeps no fraction digits, so scaled sizes print as rounded whole
     * numbers.
     */
    private static final DecimalFormat countFormat = new DecimalFormat("#,##0");
    private static final double log1024 = Math.log10(1024);

    /**
     * Formats a size in bytes.
     *
     * @param bytes          The number of bytes.
     * @param unknownMessage Used if bytes is less than or equal to 0.
     * @return The formatted String.
     */
    public static String formatBytes(long bytes, String unknownMessage) {
        String result;
        if (bytes <= 0) {
            result = unknownMessage;
        } else {
            // Takes floor(log base 1024 of bytes): for 1536, 3.19 / 3.01 = 1.06 gives group 1
            // (kB), and 500 gives group 0 (B). The units table spans groups 0 to 4, so inputs stay
            // below 1024^5.
            int digitGroups = (int) (Math.log10(bytes) / log1024);
            NumberFormat format = countFormat;
            synchronized (format) {
                // Divides by 1024^group and rounds half-even to an integer, so 1536 becomes 1.5
                // and prints as "2 kB".
                result = format.format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
            }
        }
        return result;
    }

    /**
     * Writes each byte as 0x plus two lowercase hex digits, with a comma after every byte, so {1,
     * -1} gives "0x01,0xff,". The trim removes only whitespace, so the last comma stays.
     */
    public static String toHexList(byte[]packet) {
        StringBuilder sb = new StringBuilder(packet.length * 2);
        for (byte aPacket : packet) {
            sb.append(String.format("0x%02x", aPacket & 0xff)).append(",");
        }
        return sb.toString().trim();
    }

    /**
     * @return A String representation of the specified object.
     */
    public static String toDisplayString(Object object) {
        String displayString;

        // Arrays go to Arrays.toString so their elements print instead of an identity hash. Other
        // primitive arrays, such as int[], fall through to toString.
        if (object instanceof byte[]) {
            displayString = Arrays.toString((byte[]) object);
        } else if (object instanceof double[]) {
            displayString = Arrays.toString((double[]) object);
        } else if (object instanceof Object[]) {
            displayString = Arrays.toString((Object[]) object);
        } else {
            displayString = (object != null) ? object.toString() : "null";
        }

        return displayString;
    }

    /**
     * Prints at most five bytes as uppercase hex, and Formatter shows a negative Byte as its
     * unsigned value, so -1 becomes FF. A null array gives "null" and an empty one "[]".
     */
    public static String formatFirstBytes(byte[] bytes) {
        String result;
        if (bytes == null) {
            result = "null";
        } else {
            switch (bytes.length) {
                case 0:
                    result = "[]";
                    break;
                case 1:
                    result = String.format("[%02X]", bytes[0]);
                    break;
                case 2:
                    result = String.format("[%02X %02X]", bytes[0],
                            bytes[1]);
                    break;
                case 3:
                    result = String.format("[%02X %02X %02X]", bytes[0],
                            bytes[1], bytes[2]);
                    break;
                case 4:
                    result = String.format("[%02X %02X %02X %02X]",
                            bytes[0], bytes[1], bytes[2], bytes[3]);
                    break;
                case 5:
                    result = String.format("[%02X %02X %02X %02X %02X]",
                            bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);
                    break;
                // Longer arrays show the first five bytes plus the total length, not the hidden
                // count, so a seven-byte array ends in "+7".
                default:
                    result = String.format(BtleConstants.LOCALE,
                            "[%02X %02X %02X %02X %02X +%d]", bytes[0],
                            bytes[1], bytes[2], bytes[3], bytes[4],
                            bytes.length);
                    break;
            }
        }
        return result;
    }

    /**
     * Each element is followed by a space, so {a, b} gives "[a b ]" and an empty collection "[]".
     * A null collection returns "null".
     */
    public static String collectionToString(Collection<?> collection) {
        if (collection == null) {
            return "null";
        }

        StringBuilder string = new StringBuilder();
        string.append('[');
        for (Object o : collection) {
            string.append(o).append(" ");
        }
        string.append(']');
        return string.toString();
    }

    public static String okOrFailed(boolean isOk) {
        return isOk ? "OK" : "FAILED";
    }
}
