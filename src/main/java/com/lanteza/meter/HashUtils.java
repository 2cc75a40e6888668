/*
 * Hex conversion and SHA-1 helpers, plus hourly tokens. A token is the SHA-1 hex of its inputs
 * joined with the current UTC hour in yyyyMMddHH form. createToken and verifyToken share one
 * lazily made date formatter. The hashing helpers return null on failure instead of throwing.
 */
package com.lanteza.meter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class HashUtils {
    private static final char[] base64Digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();
    private static DateFormat dateFormat;

    /**
     * Created on first use and reused afterwards; the UTC zone makes the hour stamp the same on
     * every device.
     */
    private static DateFormat getDateFormat() {
        if (dateFormat== null) {
            dateFormat = new SimpleDateFormat("yyyyMMddHH", AppUtils.locale);
            dateFormat.setTimeZone(AppUtils.utcTimeZone);
        }
        return dateFormat;
    }

    // Accepts a token made in the previous, current or next hour.
    static boolean verifyToken(String token, String src1, String src2) {
        boolean result = false;
        DateFormat df = getDateFormat();
        TimePoint dt = TimePoint.nowPlusSeconds(-3600.0);
        // Example: at 14:30 UTC the stamps for hours 13, 14 and 15 are tried, stopping at the
        // first match. This input also puts appInstanceId between src1 and src2, which createToken
        // does not.
        for (int n = 0; n < 3; ++n, dt = dt.plusSeconds(3600.0)) {
            String s = df.format(dt);
            String s1 = AppUtils.format("%s%s%s%s", src1, AppUtils.appInstanceId, src2, s);
            if (sha1Hex(s1).equals(token)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Hashes src1, src2 and the current UTC hour stamp, joined with no separators.
     */
    static String createToken(String src1, String src2) {
        String s = getDateFormat().format(TimePoint.now());
        return sha1Hex(AppUtils.format("%s%s%s", src1, src2, s));
    }

    /**
     * Reads two characters per output byte, high nibble first, and counts any character outside
     * 0-9, a-f and A-F as zero. A string of odd length runs past its end; that case, or a null
     * string, is caught and returns null. Example: "1F" gives one byte, 1 << 4 | 15 = 31.
     */
    static byte[] hexToBytes(String str) {
        byte[] result = null;
        try {
            char[] intStr = str.toCharArray();
            int length = intStr.length;
            result = new byte[length / 2];
            int n = 0;
            for (int i = 0; i < length; ) {
                int b1 = 0, b2 = 0;

                switch (intStr[i++]) {
                    case 'a': case 'A': b1 = 10; break;
                    case 'b': case 'B': b1 = 11; break;
                    case 'c': case 'C': b1 = 12; break;
                    case 'd': case 'D': b1 = 13; break;
                    case 'e': case 'E': b1 = 14; break;
                    case 'f': case 'F': b1 = 15; break;

                    case '0': b1 = 0; break;
                    case '1': b1 = 1; break;
                    case '2': b1 = 2; break;
                    case '3': b1 = 3; break;
                    case '4': b1 = 4; break;
                    case '5': b1 = 5; break;
                    case '6': b1 = 6; break;
                    case '7': b1 = 7; break;
                    case '8': b1 = 8; break;
                    case '9': b1 = 9; break;
                }//end of switch

                switch (intStr[i++]) {
                    case 'a': case 'A': b2 = 10; break;
                    case 'b': case 'B': b2 = 11; break;
                    case 'c': case 'C': b2 = 12; break;
                    case 'd': case 'D': b2 = 13; break;
                    case 'e': case 'E': b2 = 14; break;
                    case 'f': case 'F': b2 = 15; break;

                    case '0': b2 = 0; break;
                    case '1': b2 = 1; break;
                    case '2': b2 = 2; break;
                    case '3': b2 = 3; break;
                    case '4': b2 = 4; break;
                    case '5': b2 = 5; break;
                    case '6': b2 = 6; break;
                    case '7': b2 = 7; break;
                    case '8': b2 = 8; break;
                    case '9': b2 = 9; break;
                }//end of switch

                result[n++] = (byte) (b1 << 4 | b2);
            }//end of for

        } catch (Exception e) {
            result = null;
        }//end of try-catch

        return result;
    }

    static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        appendHex(data, sb);
        return sb.toString();
    }

    static void appendHex(byte[] data, StringBuilder sb) {
        for (byte b : data) {
            // Masking after the shift removes sign extension. For example, byte -1 shifts to -1
            // and masks to 15, and together with its low nibble it gives "ff".
            sb.append(hexDigits[b >> 4 & 0x0F]);
            sb.append(hexDigits[b & 0x0F]);

        }//end of for
    }

    /**
     * Returns the 20-byte digest, or null if SHA-1 is unavailable.
     */
    static byte[] sha1(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data);
            result = digest.digest();

        } catch (Exception e) {

        }//end of try-catch

        return result;
    }

    /**
     * Hashes the UTF-8 bytes of the string itself, not the contents of any file, and returns null
     * on failure.
     */
    static byte[] sha1Bytes(String filePath) {
        byte[] result = null;
        try {
            byte[] data = filePath.getBytes(StandardCharsets.UTF_8);
            result = sha1(data);

        } catch (Exception e) {

        }//end of try-catch

        return result;
    }

    /**
     * Returns the 40-character lowercase hex SHA-1 of the UTF-8 string, or null when any step
     * throws, such as for a null input.
     */
    static String sha1Hex(String origin) {
        String result = null;
        try {
            byte[] data = origin.getBytes(StandardCharsets.UTF_8);
            byte[] hash = sha1(data);
            result = bytesToHex(hash);

        } catch (Exception e) {

        }//end of try-catch

        return result;
    }

}
