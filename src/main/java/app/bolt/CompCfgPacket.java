/*
 * Decodes a companion config packet: a one-byte type code, then, if any bytes remain, a value
 * whose wire format depends on the type. decode maps the code to a CompCfgType and picks a reader
 * for that type: a plain or parsed string, an unsigned byte, short or int, a boolean, a float or
 * raw bytes. It then wraps the type and value in an immutable packet, and for POWER_FTP it may
 * also keep a trailing date as extra. An unknown type, a type with no reader and any exception
 * while reading are each logged and turned into a null return, so callers must null-check.
 */
package app.bolt;

import app.logging.Logger;
import cfg.CompCfgType;
import com.ralrevio.common.codecs.Decoder;
import units.TimeInstant;

/**
 * Companion config packet carrying one config type and its value.
 */
public class CompCfgPacket extends CfgPacket {

    /**
     * Config type decoded from the first byte; it is never null in a built packet, because decode
     * returns early on an unknown code.
     */
    private final CompCfgType type;

    /**
     * Decoded value whose runtime type depends on the config type, such as String, Integer, Long,
     * Boolean, Float, byte[] or whatever the CompCfgKey helpers return; null when no bytes
     * followed the type code.
     */
    private final Object value;

    /**
     * Null for every type other than POWER_FTP, and also for POWER_FTP when the payload ends right
     * after the FTP value.
     */
    private final TimeInstant extra;

    private CompCfgPacket(CompCfgType type, Object value, TimeInstant extra) {
        // Passes this packet kind's fixed code to CfgPacket; the constructor is private, so
        // packets are built only through decode.
        super(152);
        this.type = type;
        this.value = value;
        this.extra = extra;
    }

    public static CompCfgPacket decode(Decoder decoder) {
        try {
            // Read as unsigned, so codes range from 0 to 255 and are never negative.
            int type0 = decoder.readUnsignedByte();
            CompCfgType s = CompCfgType.fromCode(type0);
            if (s == null) {
                Logger.errorDetail("BCompCfgPacket", "decodeReqRsp failed to decode", type0);
                return null;
            }

            Object value = null;
            TimeInstant extra = null;

            // With nothing left after the type code, the switch is skipped and a packet with a
            // null value and a null extra is returned below, rather than being treated as an
            // error.
            if (decoder.remaining() > 0) {
                switch (s) {
                    // String
                    case TIME_FMT:
                        value = decoder.readString();
                        break;

                    case BOLT_TIME:
                        // These types arrive as strings and become typed values through CompCfgKey
                        // helpers; any exception a helper throws is caught below and yields null.
                        value = CompCfgKey.parseBoltTime(decoder.readString());
                        break;

                    case LOCALE:
                        value = CompCfgKey.parseLocale(decoder.readString());
                        break;

                    case DOB:
                        value = CompCfgKey.parseDob(decoder.readString());
                        break;

                    case BOLT_TIME_ZONE:
                        // Unlike its neighbours, the time zone arrives as an unsigned short rather
                        // than a string before it is parsed.
                        value = CompCfgKey.parseTimeZone(decoder.readUnsignedShort());
                        break;

                    case BOLT_TIME_INFO:
                        // The whole decoder is handed over, so this helper consumes as many bytes
                        // as the time-info layout needs.
                        value = CompCfgKey.decodeTimeInfo(decoder);
                        break;

                    // Unsigned byte
                    case LIFESTYLE:
                        /* FALL THROUGH */
                    case HEIGHT_CM:
                        /* FALL THROUGH */
                    case HR_MAX:
                        /* FALL THROUGH */
                    case HR_RESTING:
                        /* FALL THROUGH */
                    case HR_ZONE_1_CEIL:
                        /* FALL THROUGH */
                    case HR_ZONE_2_CEIL:
                        /* FALL THROUGH */
                    case HR_ZONE_3_CEIL:
                        /* FALL THROUGH */
                    case HR_ZONE_4_CEIL:
                        /* FALL THROUGH */
                    case HR_BURN_RATE:
                        /* FALL THROUGH */
                    case HR_BURST_RATE:
                        /* FALL THROUGH */
                    case PHONE_BATTERY:
                        /* FALL THROUGH */
                    case PWR_ZONE_COUNT:
                        /* FALL THROUGH */
                    case FIRST_DAY_OF_WEEK:
                        // Boxed to an Integer in the range 0 to 255.
                        value = decoder.readUnsignedByte();
                        break;

                    // Unsigned short
                    case WEIGHT_HG:
                        /* FALL THROUGH */
                    case PWR_ZONE_1_CEIL:
                        /* FALL THROUGH */
                    case PWR_ZONE_2_CEIL:
                        /* FALL THROUGH */
                    case PWR_ZONE_3_CEIL:
                        /* FALL THROUGH */
                    case PWR_ZONE_4_CEIL:
                        /* FALL THROUGH */
                    case PWR_ZONE_5_CEIL:
                        /* FALL THROUGH */
                    case PWR_ZONE_6_CEIL:
                        /* FALL THROUGH */
                    case PWR_ZONE_7_CEIL:
                    // PWR_ZONE_7_CEIL has no break, so it also falls through to the unsigned-short
                    // read below.
                    case TARGET_DAILY_CALORIES:
                        /* FALL THROUGH */
                    case TARGET_WEEKLY_CALORIES:
                        /* FALL THROUGH */
                    case TARGET_WEEKLY_ACTIVE_TIME:
                        // Boxed to an Integer in the range 0 to 65535.
                        value = decoder.readUnsignedShort();
                        break;

                    case POWER_FTP:
                        // The FTP value must come before the optional date on the wire; if the
                        // payload ends after these two bytes, extra stays null.
                        Integer ftp = decoder.readUnsignedShort();
                        if (decoder.remaining() > 0) {
                            extra = decoder.readDate();
                        }
                        value = ftp;
                        break;

                    // Unsigned integer
                    case TARGET_DAILY_DISTANCE:
                        // readUnsignedInt yields a long, so the value is stored as a Long covering
                        // 0 to 2^32−1.
                        value = decoder.readUnsignedInt();
                        break;

                    case TARGET_DAILY_STEPS:
                        /* FALL THROUGH */
                    case TARGET_WEEKLY_DISTANCE:
                        /* FALL THROUGH */
                    case TARGET_WEEKLY_STEPS:
                        value = decoder.readUnsignedInt();
                        break;

                    // Boolean
                    case MALE:
                        /* FALL THROUGH */
                    case TODAYS_PLAN_WORLD_TOUR:
                        /* FALL THROUGH */
                    case METRIC_SPEED_DISTANCE:
                        /* FALL THROUGH */
                    case METRIC_ELEVATION:
                        /* FALL THROUGH */
                    case METRIC_TEMPERATURE:
                        /* FALL THROUGH */
                    case METRIC_WEIGHT:
                        value = decoder.readBoolean();
                        break;

                    // Float
                    case SPD_ZONE_1_CEIL:
                        /* FALL THROUGH */
                    case SPD_ZONE_2_CEIL:
                        /* FALL THROUGH */
                    case SPD_ZONE_3_CEIL:
                        /* FALL THROUGH */
                    case SPD_ZONE_4_CEIL:
                        /* FALL THROUGH */
                    case LOCATION_LAT:
                        /* FALL THROUGH */
                    case LOCATION_LON:
                        value = decoder.readFloat();
                        break;

                    case PAIRED_ELEMNT_CFG:
                        // Both byte-array types take every remaining byte, so they must end the
                        // payload; the array is never empty, because remaining() was checked
                        // above.
                        value = decoder.readBytes(decoder.remaining());
                        break;

                    case AUTO_UPLOAD_MASK:
                        value = decoder.readBytes(decoder.remaining());
                        break;

                    default:
                        // Types with no reader leave the value null, which the check below turns
                        // into a logged failure.
                        value = null;
                        break;
                }

                // A null here comes from the default branch or from any reader that yields null;
                // in either case a non-empty payload produces no packet.
                if (value != null) {
                    return new CompCfgPacket(s, value, extra);
                } else {
                    Logger.error("BCompCfgPacket", "decodeReqRsp failed to decode value");
                    return null;
                }
            } else {
                return new CompCfgPacket(s, value, extra);
            }

        } catch (Exception e) {
            // Any exception thrown while reading or parsing ends up here and becomes a null
            // return.
            Logger.errorDetail("BCompCfgPacket", "decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public CompCfgType getType2() {
        return type;
    }

    /**
     * Returns the optional extra value; only POWER_FTP packets carry one.
     */
    public TimeInstant getExtra() {
        return extra;
    }

    /**
     * Callers must cast according to getType2(); null means the packet carried no value.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BCompCfgPacket [" + type + " " + value + " " + extra + "]";
    }

}
