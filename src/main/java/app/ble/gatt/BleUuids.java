/*
 * Builds 128-bit UUID strings from 16-bit short values and lists the short values the app
 * recognises.
 */
package app.ble.gatt;

import android.annotation.SuppressLint;

import app.util.BtleConstants;

public class BleUuids {

    // Known short UUIDs
    public static final int[] knownShortUuids = {
            0xEE0B,
            0x180F,
            0x1808,
            0x1810,
            0xEE06,
            0x1818,
            0x1816,
            0xEE03,
            0x180A,
            0xEE02,
            0xEE01,
            0x1826,
            0x1800,
            0x1801,
            0xEE07,
            0x180D,
            0x1530,
            0x1814,
            0x1901,
            0x1809,
            0x1804,
            0xEE0A,
    };

    @SuppressLint("SwitchIntDef")
    public static String toUuidString(int shortUuid) {
        // Formats the value as at least four upper-case hex digits: 0x180f becomes "180F".
        String sUuidShort = String.format("%04x", shortUuid).toUpperCase(BtleConstants.LOCALE);
        String sUUID;
        // The switch has a single special case, which uses its own fixed prefix and suffix. Every
        // other value, such as 0x180F, becomes "0000180F-0000-1000-8000-00805F9B34FB".
        switch (shortUuid) {
            case 0xEE06:
                sUUID ="A026" + sUuidShort + "-0A7D-4AB3-97FA-F1500F9FEB8B";
                break;
            default:
                sUUID ="0000" + sUuidShort + "-0000-1000-8000-00805F9B34FB";
        }

        return sUUID;
    }
}
