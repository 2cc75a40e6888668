/*
 * Maps a scanned device's advertised service UUIDs to a DeviceType and pulls the
 * manufacturer-specific field out of raw advertising bytes for AdvertisementData to decode.
 * deviceTypeFromUuids reduces each full UUID to its 16-bit short form and hands the list to a
 * fixed-priority chain of checks. parseManufacturerData walks the length-type-value fields and
 * parses only the first manufacturer-specific one it meets.
 */
package app.ble;

import android.os.ParcelUuid;

import app.connection.DeviceType;
import app.device.FeatureSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

class AdvertisementParser {

    private static DeviceType deviceTypeFromServiceIds(Collection<Integer> serviceUuids) {
        // The order of checks decides the result when several known services are advertised: a
        // device listing both 0x180D and 0x1816 is reported as HEARTRATE.
        if (serviceUuids.contains(6157)) { // 0x180D
            return DeviceType.HEARTRATE;
        } else if (serviceUuids.contains(6166)) { // 0x1816
            return DeviceType.BIKE_SPEED_CADENCE;
        } else if (serviceUuids.contains(6168)) { // 0x1818
            return DeviceType.BIKE_POWER;
        } else if (serviceUuids.contains(60930)) { // 0xEE02
            return DeviceType.DISPLAY;
        } else if (serviceUuids.contains(6164)) { // 0x1814
            return DeviceType.FOOTPOD;
        } else if (serviceUuids.contains(60934)) { // 0xEE06
            // 0xEE06 yields ELEMNT only when either feature flag is on. Otherwise the chain ends
            // here with null, and the services checked later are never tested.
            if (FeatureSupport.isFeatureEnabled(16) ||
                    FeatureSupport.isFeatureEnabled(24)) {
                return DeviceType.ELEMNT;
            }
            return null;
        } else if (serviceUuids.contains(60935)) { // 0xEE07
            return DeviceType.FITNESS_EQUIP;
        } else if (serviceUuids.contains(60938)) { // 0xEE0A
            return DeviceType.DFU;
        } else if (serviceUuids.contains(6182)) { // 0x1826
            return DeviceType.FITNESS_EQUIP;
        } else {
            return null;
        }
    }

    public static DeviceType deviceTypeFromUuids(Collection<ParcelUuid> serviceUuids) {
        final List<Integer> serviceUuidsShort = new ArrayList<>();

        for (ParcelUuid uuid : serviceUuids) {
            serviceUuidsShort.add(uuid16(uuid.getUuid()));
        }

        return deviceTypeFromServiceIds(serviceUuidsShort);
    }

    public static AdvertisementData parseManufacturerData(DeviceType deviceType, byte[] advertisingData) {
        int i = 0;

        while (i < advertisingData.length) {
            // Each field starts with a length byte counting the type byte plus the payload. The
            // byte is signed, so a length above 127 reads as negative and ends the walk just as a
            // zero length does.
            final int fieldLen = advertisingData[i];
            if (fieldLen <= 0 || i + 1 >= advertisingData.length) {
                break;
            }
            final int adType = advertisingData[i + 1];
            switch (adType) {
                case -1: // 0xFF: manufacturer specific data
                    // Copies the fieldLen - 1 payload bytes from just after the type byte, and
                    // this pads with zeros past the end of the array.
                    byte[] data = Arrays.copyOfRange(advertisingData, i + 2, i + 1 + fieldLen);
                    return AdvertisementData.parse(deviceType, data);
                default:
                    // Unsupported advertising data
                    i += fieldLen + 1;
                    break;
            }
        }

        // Also reached when the walk stops early on a zero, negative or truncated length.
        return null;
    }

    private static int uuid16(UUID uuid) {
        // The 16-bit short UUID is held in characters 4-8 of the UUID string
        String uuidStr = uuid.toString().substring(4, 8);
        return Integer.parseInt(uuidStr, 16);
    }
}
