package app.ble.gatt;

import java.util.UUID;

import app.logging.Logger;
import app.util.BtleConstants;

/**
 * Standard descriptor UUID helpers.
 */

public class DescriptorUuids {

    /**
     * Builds a full UUID from a 16-bit value on the Bluetooth base UUID, e.g. 0x2902 gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static UUID fromShortUuid(int shortUuid) {
        String sHex4 = String.format("%04x", shortUuid).toUpperCase(BtleConstants.LOCALE);
        String sUuid = "0000" + sHex4 + "-0000-1000-8000-00805f9b34fb";
        return UUID.fromString(sUuid);
    }

    /**
     * Detect BT standard descriptor IDs.
     * @return the descriptor type ID where known, else 0
     */
    public static int descriptorTypeOf(UUID uuid) {
        try {
            String sUuid = uuid.toString();
            // Characters 4 to 8 of the string form hold the 16-bit short value, e.g. "2902" in
            // 00002902-...; the base part is not checked.
            String sUuidShort = sUuid.substring(4, 8);
            int uuidShort = Integer.parseInt(sUuidShort, 16);

            // 0x2902: Client Characteristic Configuration descriptor
            if (uuidShort == 0x2902) {
                return 0x2902;
            } else {
                return 0;
            }
        }
        catch (Exception ex) {
            Logger.error("BTLEDescriptorType", "fromUuid Exception", ex);
            ex.printStackTrace();
        }

        return 0;

    }
}
