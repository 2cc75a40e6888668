/*
 * Decodes the payload of a manufacturer-specific advertising field into a manufacturer id and, for
 * fitness equipment, three typed attribute values keyed by kind. parse reads the bytes in order
 * through a Decoder. It reads an unsigned short manufacturer id, and for FITNESS_EQUIP it then
 * reads one type byte and one flags byte, from which two flag-derived values are built. Any
 * exception thrown while decoding makes parse log it and return null instead of a partial object.
 * The map is wrapped unmodifiable at construction, so a parsed instance does not change
 * afterwards.
 */
package app.ble;

import com.ralrevio.common.codecs.Decoder;

import app.ble.AdvDataValue.AdvDataType;
import app.connection.DeviceType;
import app.logging.Logger;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class AdvertisementData {

    public static AdvertisementData parse(DeviceType deviceType, byte[] rawData) {
        try {
            final Map<AdvDataType, AdvDataValue> advDataValues = new EnumMap<>(AdvDataType.class);

            // Stays 0 when rawData is null, so a null payload still yields an instance with
            // manufacturer id 0 and an empty value map.
            int manufacturerId = 0;

            if (rawData != null) {
                final Decoder decoder = new Decoder(rawData);
                manufacturerId = decoder.readUnsignedShort();

                // Other device types stop after the manufacturer id, leaving the map empty.
                if (deviceType == DeviceType.FITNESS_EQUIP) {
                    // The unsigned read is cast back to byte, so a value such as 200 is stored as
                    // -56. The flag masks below test only bits 0 to 2, so the cast does not affect
                    // them.
                    final byte fitnessEquipType = (byte) decoder.readUnsignedByte();
                    final byte fitnessEquipFlags = (byte) decoder.readUnsignedByte();

                    AdvDataValue advDataValue;
                    AdvDataType advDataType = AdvDataType.FITNESS_EQUIP_TYPE;
                    advDataValue = new AdvDataValue(advDataType, fitnessEquipType);
                    Logger.debugObject("BTLEAdvData", "create", advDataValue);
                    advDataValues.put(advDataType, advDataValue);

                    {
                        // flag bit 0: QR code compatible
                        advDataType = AdvDataType.FITNESS_EQUIP_QR_CODE_COMPATIBLE;
                        Boolean state = ((fitnessEquipFlags & 1) > 0);
                        advDataValue = new AdvDataValue(advDataType, state);
                        Logger.debugObject("BTLEAdvData", "create", advDataValue);
                        advDataValues.put(advDataType, advDataValue);
                    }

                    {
                        // flag bit 1: solicited-advertise state present, bit 2: its value
                        advDataType = AdvDataType.FITNESS_EQUIP_SOLICITED_ADVERTISE;
                        final Boolean state;
                        if ((fitnessEquipFlags & 2) > 0) {
                            // Example: flags 6 (bits 1 and 2 set) gives true, flags 2 gives false,
                            // and flags 4 gives null because bit 1 is clear.
                            state = ((fitnessEquipFlags & 4) > 0);
                        } else {
                            state = null;
                        }
                        advDataValue = new AdvDataValue(advDataType, state);
                        Logger.debugObject("BTLEAdvData", "create", advDataValue);
                        advDataValues.put(advDataType, advDataValue);
                    }
                }
            }

            return new AdvertisementData(manufacturerId, advDataValues);
        } catch (Exception ex) {
            Logger.error("BTLEAdvData", "create Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    private final int manufacturerId;

    private final Map<AdvDataType, AdvDataValue> values;

    private AdvertisementData(int manufacturerId,
                              Map<AdvDataType, AdvDataValue> values) {
        this.manufacturerId = manufacturerId;
        this.values = Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return "BTLEAdvData [manufacturerId=" + manufacturerId
                + " advDataValues=" + values.size()
                + "]";
    }
}
