/*
 * Converts one bolt configuration entry between bytes and an immutable (code, value) packet.
 * decode reads an unsigned-byte code, maps it through BoltCfgCode.fromId, then reads a value whose
 * wire type is chosen by a switch on the code; encode mirrors that by writing a leading 1, the
 * code id and the value cast to the matching Java type. The leading 1 is the opcode
 * CfgPacket.decodePacket consumes before calling decode, so decode starts at the code byte. Both
 * switches must list each code under the same wire type or a written value reads back wrongly.
 */
package app.bolt;

import com.ralrevio.common.codecs.Decoder;

import java.util.ArrayList;
import java.util.List;

import app.bolt.common.BoltCfgCode;
import app.codec.BinaryEncoder;
import app.logging.Logger;
import units.TimeInstant;
import units.TimePeriod;

public class BoltCfgPacket extends CfgPacket {

	/**
	 * Decode a CfgReqRsp packet.
	 * 
	 * @param decoder
	 *            Decoder to read the packet from.
	 * @return The newly decoded packet, null if the packet could not be decoded.
	 */
	public static BoltCfgPacket decode(Decoder decoder) {
		BoltCfgCode cfgCode;
		// Any exception thrown while reading, such as a read past the end of the data, is logged
		// and becomes a null result, the same outcome as an unknown code.
		try {
			int cfgCodeRaw = decoder.readUnsignedByte();
			cfgCode = BoltCfgCode.fromId(cfgCodeRaw);
			// A null from fromId means the id matches no known code; the raw id is logged so the
			// unknown value can be seen.
			if (cfgCode==null) {
				Logger.errorWithTag("BBoltCfgPacket","decodeReqRsp failed to decode boltCfgCode",cfgCodeRaw);
				return null;
			}
			// value stays null when nothing follows the code byte, which is what encode produces
			// for a null value, and also when the code falls to the default case.
			Object value=null;
			if (decoder.remaining()>0){
				switch (cfgCode) {
				case SERIAL_NUMBER:
				case BOLTAPP_VERSION:
				case PROFILE_NAME:
				case SPECIALIZED_AUTH_KEY:
				case SPECIALIZED_STAGING_URL:
				case RELEASE_CHANNEL:
					value = decoder.readString();
					break;
				case AUTO_UPLOAD_ENABLED:
				case TOP_LED_NOTIF:
				case TOP_LED_WORKOUT:
				case TOP_LED_NAV:
				case BUZZ_NOTIF:
				case BUZZ_WORKOUT:
				case BUZZ_NAV:
				case BUZZ_MARIO:
				case FOLLOW_WITH_HEADING:
				case ALERT_PHONE:
				case ALERT_MSG:
				case ALERT_EMAIL:
				case AUTO_UPDATE:
				case PLANS_NOTIF_ON_OTHER_PAGES:
				case PLANS_BUZZER:
				case PLANS_LEDS:
				case PLAN_AUTO_LAP_ON_INTERVAL:
				case SEGMENTS_DURING_PLAN:
				case ENABLE_OPTICAL_HR:
				case AUTO_REROUTE:
				case SEGMENTS_ENABLED:
				case AUTO_SET_ENABLED:
				case SEGMENTS_AUTO_PAGE_CHANGE:
				case SEGMENTS_NOTIF_ON_OTHER_PAGES:
				case SEGMENTS_LEDS:
				case SEGMENTS_MUTED:
				case KICKR_MODE_OVERRIDE_ALLOWED:
				case INCLUDE_ZERO_IN_AVG_CADENCE:
				case INCLUDE_ZERO_IN_AVG_POWER:
				case GPS_POS_ASSIST_VALID:
				case MUTE:
				case BOLTAPP_WSM_ENABLED:
					value = decoder.readBoolean();
					break;
				case BOLT_BATTERY:
				case BOLT_BATTERY_STATUS:
				case RUNNING_MODE:
				case ZOOM_MIN_LEVEL:
				case WIFI_NW_COUNT:
				case BACKLIGHT_DURATION_SEC:
				case THEME_COLOR:
				case BACKLIGHT:
				case ALARM_NOTIF_TYPE:
				case BODY_POSITION:
				case LOG_LEVEL:
				case GPS_OVERRIDE:
				case APP_PROFILE:
				case USER_OUTDOOR_MODE:
				case UPGRADE_STATE:
				case UPGRADE_DOWNLOAD_PERCENT:
				case UPGRADE_STATE_ROM:
				case FIRST_RUN_STATE:
				case LED_MODE:
				case PMS_SESSION_INDEX:
				case LED_MODE_OVERRIDE:
				case AUTO_LAP_CFG:
				case AUTO_SHUTDOWN_DURATION:
					// Read as a single unsigned byte, so these values range 0..255.
					value = decoder.readUnsignedByte();
					break;
				case PROFILE_ID:
				case PROFILE_ID_NEXT:
				case POOL_LENGTH_CM:
				case RACE_LENGTH:
				case WORKOUT_TYPE:
				case TRACK_LENGTH:
				case SCHEDULED_DND_START_TIME_MIN:
				case SCHEDULED_DND_END_TIME_MIN:
				case AUTO_LAP_DIST:
				case AUTO_LAP_TIME:
					// Read as an unsigned 16-bit value, so these range 0..65535.
					value = decoder.readUnsignedShort();
					break;
				case DND_INTERVAL:
					value = decoder.readPeriod();
					break;
				case DND_END_TIME:
				case LAST_INTERACTION_TIME_SEC:
					value = decoder.readDate();
					break;
				case AUTO_PAUSE_SPEED:
					value = decoder.readFloat();
					break;
				case PAGE_DEFN:
				case DISPLAY_CFG:
				case PMS_CFG:
				case RADAR_CFG: 
				case LOG_MASK:
				case SOUNDS_MASK:
				case VIBRATIONS_MASK:
				case DND_MASK:
				case WATCHFACE_CFG:
					// The raw bytes take whatever remains in the packet
					value = decoder.readBytes(decoder.remaining()); break;
				// The counted list is copied into a new ArrayList, so the packet's value for this
				// code is an ArrayList<Integer>.
				case PROFILE_IDS:
					ArrayList<Integer>list2=new ArrayList<Integer>(decoder.readCountedIntList());
					value=list2; break;
				default:
					break;
				}
			}
			return new BoltCfgPacket(cfgCode, value);
		} catch (Exception e) {
			Logger.errorWithTag("BBoltCfgPacket","decodeReqRsp Exception",e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the bytes for one code: a null value gives just two bytes, 1 and the code id, which
	 * decode turns into a packet with a null value. A value whose Java type doesn't match the
	 * code's case throws ClassCastException, for example an Integer passed for SERIAL_NUMBER.
	 */
	public static byte[] encode(BoltCfgCode boltCfgCode, Object value) {
		BinaryEncoder boltCfgEncoder = new BinaryEncoder();
		boltCfgEncoder.writeUint8(1);
		boltCfgEncoder.writeUint8(boltCfgCode.getId());
		if (value==null) 
			return boltCfgEncoder.toByteArray(); // No value: only the code is sent
		switch (boltCfgCode) {
		case SERIAL_NUMBER:
		case BOLTAPP_VERSION:
		case PROFILE_NAME:
		case SPECIALIZED_AUTH_KEY:
		case SPECIALIZED_STAGING_URL:
		case RELEASE_CHANNEL:
			boltCfgEncoder.writeString((String) value);
			break;
		case SEGMENTS_ENABLED:
		case SEGMENTS_AUTO_PAGE_CHANGE:
		case SEGMENTS_NOTIF_ON_OTHER_PAGES:
		case SEGMENTS_LEDS:
		case SEGMENTS_MUTED:
		case KICKR_MODE_OVERRIDE_ALLOWED:
		case AUTO_UPLOAD_ENABLED:
		case TOP_LED_NOTIF:
		case TOP_LED_WORKOUT:
		case TOP_LED_NAV:
		case BUZZ_NOTIF:
		case BUZZ_WORKOUT:
		case BUZZ_NAV:
		case BUZZ_MARIO:
		case FOLLOW_WITH_HEADING:
		case ALERT_PHONE:
		case ALERT_MSG:
		case ALERT_EMAIL:
		case MUTE:
		case AUTO_UPDATE:
		case INCLUDE_ZERO_IN_AVG_CADENCE:
		case INCLUDE_ZERO_IN_AVG_POWER:
		case PLANS_NOTIF_ON_OTHER_PAGES:
		case PLANS_BUZZER:
		case PLANS_LEDS:
		case PLAN_AUTO_LAP_ON_INTERVAL:
		case SEGMENTS_DURING_PLAN:
		case ENABLE_OPTICAL_HR:
		case AUTO_REROUTE:
		case AUTO_SET_ENABLED:
		case GPS_POS_ASSIST_VALID:
		case BOLTAPP_WSM_ENABLED:
			boltCfgEncoder.writeBoolean((Boolean) value);
			break;
		case BOLT_BATTERY:
		case BOLT_BATTERY_STATUS:
		case RUNNING_MODE:
		case FIRST_RUN_STATE:
		case ZOOM_MIN_LEVEL:
		case WIFI_NW_COUNT:
		case BODY_POSITION:
		case LOG_LEVEL:
		case GPS_OVERRIDE:
		case APP_PROFILE:
		case USER_OUTDOOR_MODE:
		case LED_MODE:
		case LED_MODE_OVERRIDE:
		case THEME_COLOR:
		case BACKLIGHT:
		case AUTO_LAP_CFG:
		case UPGRADE_STATE:
		case UPGRADE_DOWNLOAD_PERCENT:
		case UPGRADE_STATE_ROM:
		case PMS_SESSION_INDEX:
		case BACKLIGHT_DURATION_SEC:
		case ALARM_NOTIF_TYPE:
		case AUTO_SHUTDOWN_DURATION:
			// The Integer is written as one byte, and decode reads it back unsigned, so only
			// 0..255 round-trips unchanged.
			boltCfgEncoder.writeUint8((Integer) value);
			break;
		case PROFILE_ID:
		case WORKOUT_TYPE:
		case TRACK_LENGTH:
		case RACE_LENGTH:
		case POOL_LENGTH_CM:
		case AUTO_LAP_DIST:
		case AUTO_LAP_TIME:
		case PROFILE_ID_NEXT:
		case SCHEDULED_DND_START_TIME_MIN:
		case SCHEDULED_DND_END_TIME_MIN:
			boltCfgEncoder.writeUint16((Integer) value);
			break;
		case DND_INTERVAL:
			boltCfgEncoder.writeTime((TimePeriod)value); 
			break;
		case DND_END_TIME:
		case LAST_INTERACTION_TIME_SEC:
			boltCfgEncoder.writeDate((TimeInstant)value); 
			break;
		case AUTO_PAUSE_SPEED:
			boltCfgEncoder.writeFloat((Float)value); 
			break;
		case SOUNDS_MASK:
		case VIBRATIONS_MASK:
		case LOG_MASK:
		case WATCHFACE_CFG:
		case DND_MASK:
		case PMS_CFG:
		case DISPLAY_CFG:
		case RADAR_CFG:
		case PAGE_DEFN:
			// decode reads these codes back by taking every remaining byte, so such a value can
			// only be the last thing in the packet.
			boltCfgEncoder.writeBytes((byte[])value);
			break;
		case PROFILE_IDS:
			boltCfgEncoder.writeUint16List((List<Integer>) value);
			break;
		// Codes with no case send only the opcode and code id, the same bytes as a null value.
		default:
			break;
		}
		return boltCfgEncoder.toByteArray();
	}

	private final BoltCfgCode code;

	/**
	 * Decoded value or null; its runtime type follows the code's case in decode, for example a
	 * String for PROFILE_NAME, a Boolean for MUTE or an Integer for PROFILE_ID.
	 */
	private final Object value;

	/**
	 * Only decode creates packets. 164 is passed to the Packet superclass as the type of every
	 * bolt configuration packet.
	 */
	private BoltCfgPacket(BoltCfgCode code, Object value) {
		super(164);
		this.code = code;
		this.value = value;
	}

	public BoltCfgCode getCode() {
		return code;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		// The tag in the text does not match the class name, so log searches must use this string.
		return "BBoltCfgPacket [" + code + " " + value + "]";
	}


}
