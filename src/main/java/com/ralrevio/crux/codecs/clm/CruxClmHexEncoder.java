/*
 * Turns raw bytes into CLM text lines, either through native encode_line or as a time-stamped hex
 * dump built in Java.
 */
package com.ralrevio.crux.codecs.clm;

import units.TimeInstant;

/**
 * Encodes a clm line
 */
public class CruxClmHexEncoder {

    static {
        // Loaded once when the class is first used; both paths in the class need the native
        // library loaded.
        System.loadLibrary("CruxAndroid");
    }

    public static String encodeLine(byte[] data) {
        return encode_line(data, data.length);
    }

    public static String encodedHexStringFromByteArray(byte data[]) {
        String utcTime = TimeInstant.now().formatPattern("yyyy.MM.dd H:m:s.SSSS+z");

        // The prefix ends with "CLM:" and no space, so {0x0A, (byte) 0xFF} gives "<time> CLM:0A
        // FF".
        StringBuilder hex_data = new StringBuilder(utcTime + " CLM:");
        final int dataSize = data.length;

        for (int i = 0; i < dataSize; i++) {
            if (i > 0) {
                hex_data.append(" ");
            }
            // %02X on a byte formats negative values as unsigned, so -1 becomes FF.
            hex_data.append(String.format("%02X", data[i]));
        }
        return hex_data.toString();
    }

    private static native String encode_line(byte[] data, int data_len);

}
