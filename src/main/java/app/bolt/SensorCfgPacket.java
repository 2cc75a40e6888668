/*
 * Decodes a sensor config packet: a one-byte SensorCfgType code, a two-byte sensor id, and then an
 * optional value read in the format that type needs. An unknown type code or any read error is
 * logged and yields null. A known type with no reader, or a packet that ends after the sensor id,
 * still yields a packet whose value is null.
 */
package app.bolt;

import app.logging.TagLogger;
import cfg.SensorCfgType;
import com.ralrevio.common.codecs.Decoder;

/**
 * Transaction packets used to transmit sensor configuration data.
 */
public class SensorCfgPacket extends CfgPacket {

    private static final TagLogger log = new TagLogger("BSensorCfgPacket");

    private final SensorCfgType key;

    private final int sensorId;

    private final Object value;

    private SensorCfgPacket(SensorCfgType key, int sensorId, Object value) {
        super(165);
        this.key = key;
        this.sensorId = sensorId;
        this.value = value;
    }

    public static SensorCfgPacket decode(Decoder decoder) {
        try {
            int sensorCfgCode = decoder.readUnsignedByte();
            // An unknown code ends decoding before the sensor id is read.
            SensorCfgType key = SensorCfgType.fromCode(sensorCfgCode);
            if (key == null) {
                log.error("decodeReqRspV1 failed to decode sensorCfgCode", sensorCfgCode);
                return null;
            }

            Object value = null;

            // Read for every known key, so every packet must carry the id even when it has no
            // value.
            int sensorId = decoder.readUnsignedShort();

            // With no bytes after the id, the switch is skipped and the value stays null.
            if (decoder.remaining() > 0) {
                switch (key) {
                    case DISPLAY_NAME:
                        value = decoder.readString();
                        break;

                    case SENSOR_LOCATION:
                        value = decoder.readUnsignedByte();
                        break;

                    case FRONT_GEAR_CFG:
                        /* FALL THROUGH */
                    case REAR_GEAR_CFG:
                        // Gear configs take every remaining byte as a raw array, so they must end
                        // the payload; the remaining() check above means the array is never empty.
                        value = decoder.readBytes(decoder.remaining());
                        break;

                    case WHEEL_CIRC_MM:
                        /* FALL THROUGH */
                    case CTF_OFFSET_HZ:
                        /* FALL THROUGH */
                    case CHARGE_COUNT:
                        // Boxed to an Integer in the range 0 to 65535.
                        value = decoder.readUnsignedShort();
                        break;

                    case WHEEL_CIRC_AUTO_CAL:
                        value = decoder.readBoolean();
                        break;

                    case CRANK_LENGTH_M:
                        value = decoder.readFloat();
                        break;

                    case ODOMETER_M:
                        // Boxed to a Long covering the full unsigned 32-bit range.
                        value = decoder.readUnsignedInt();
                        break;

                    default:
                        // Keys with no reader keep a null value, yet unlike in CompCfgPacket a
                        // packet is still returned.
                        value = null;
                        break;
                }
            }

            return new SensorCfgPacket(key, sensorId, value);

        } catch (Exception e) {
            log.error("decodeReqRspV1 Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public SensorCfgType getKey() {
        return key;
    }

    public int getSensorId() {
        return sensorId;
    }

    /**
     * Cast according to getKey(); null when no value was sent or the key has no reader.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BSensorCfgPacket [" + key + " " + value + "]";
    }

}
