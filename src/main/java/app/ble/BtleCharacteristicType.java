/*
 * Maps GATT characteristic UUIDs to 16-bit int codes and answers per-code questions about them.
 * getUuidCode reduces a UUID to its code and keeps it only if it is one of the codes declared
 * here; otherwise it returns 0. The other methods take such a code and look it up in their own
 * switch tables. They answer whether the code is a fitness characteristic, a control point,
 * visible or able to notify, and they give its printable name. Each question has its own table, so
 * a new code must be added to every switch that should recognise it, or it falls to that switch's
 * default.
 */
package app.ble;

import android.annotation.SuppressLint;

import app.logging.Logger;
import sensor.ant.ProductType;

import java.util.UUID;

public class BtleCharacteristicType {

    private static final String TAG = "BTLECharacteristicType";

    /**
     * The codes are compared as ints with the value parsed from a UUID's hex characters. Each
     * value must stay unique, because a duplicate would be a duplicate case label and the switches
     * below would not compile.
     */
    private static final int ANCS_HEADER = 0x120D;
    private static final int NORDIC_DFU_CONTROL_POINT = 0x1531;
    private static final int NORDIC_DFU_PACKET = 0x1532;
    private static final int GENERAL_DEVICE_NAME = 0x2A00;
    private static final int GENERAL_APPEARANCE = 0x2A01;
    private static final int GENERAL_PERIPHERAL_PREF_CONN_PARAMS = 0x2A04;
    private static final int BATTERY_LEVEL = 0x2A19;
    private static final int BATTERY_POWER_STATE = 0x2A1A;
    private static final int BATTERY_LEVEL_STATE = 0x2A1B;
    private static final int DEVICE_SYSTEM_ID = 0x2A23;
    private static final int DEVICE_MODEL_NUMBER = 0x2A24;
    private static final int DEVICE_SERIAL_NUMBER = 0x2A25;
    private static final int DEVICE_FIRMWARE_REV = 0x2A26;
    private static final int DEVICE_HARDWARE_REV = 0x2A27;
    private static final int DEVICE_SOFTWARE_REV = 0x2A28;
    private static final int DEVICE_MANUFACTURER_NAME = 0x2A29;
    private static final int HEARTRATE_MEASUREMENT = 0x2A37;
    private static final int RUN_SPEED_CADENCE_MEASUREMENT = 0x2A53;
    private static final int CYC_SPEED_CADENCE_MEASUREMENT = 0x2A5B;
    private static final int SENSOR_LOCATION = 0x2A5D;
    private static final int CYC_POWER_METER_MEASUREMENT = 0x2A63;
    private static final int CYC_POWER_METER_FEATURE = 0x2A65;
    private static final int CYC_POWER_METER_CONTROL_POINT = 0x2A66;
    private static final int WEIGHT = 0x2A98;
    private static final int FITNESS_MACHINE_FEATURE = 0x2ACC;
    private static final int INDOOR_BIKE_DATA = 0x2AD2;
    private static final int SUPPORTED_RESISTANCE_LEVEL_RANGE = 0x2AD6;
    private static final int SUPPORTED_POWER_RANGE = 0x2AD8;
    private static final int FITNESS_MACHINE_CONTROL_POINT = 0x2AD9;
    private static final int FITNESS_MACHINE_STATUS = 0x2ADA;
    private static final int ANCS_DATA = 0xC6E9;
    private static final int ANCS_CP = 0xD8F3;
    private static final int FIRMWARE_CONTROL_POINT = 0xE002;
    private static final int SCALE_CONTROL_POINT = 0xE003;
    private static final int FIRMWARE_DEBUG = 0xE004;
    private static final int CYC_POWER_METER_WAHOO_CONTROL_POINT = 0xE005;
    private static final int DISPLAY_CONTROL_POINT = 0xE006;
    private static final int DATA_TRANSFER_CONTROL_POINT = 0xE007;
    private static final int WAHOO_CONNECTION_CONTROL_POINT = 0xE009;
    private static final int DISPLAY_WAHOO_ENVIRONMENTAL = 0xE00B;
    private static final int TICKRX_MOTION_ANALYSIS_CUMULATIVE = 0xE00E;
    private static final int MOTION_ANALYSIS_MEASUREMENT = 0xE010;
    private static final int TICKRX_CONTROL_POINT = 0xE011;
    private static final int GYMCONN_FE_SENSOR_MEASUREMENT_INPUT = 0xE016;
    private static final int BOLT_WIFI = 0xE018;
    private static final int BOLT_CFG = 0xE019;
    private static final int BOLT_SHARE = 0xE01A;
    private static final int GYMCONN_FE_PROGRAM_NAME = 0xE01B;
    private static final int BOLT_WORKOUT = 0xE01C;
    private static final int GYMCONN_FE_MEASUREMENT = 0xE01D;
    private static final int GYMCONN_FE_STATE = 0xE01E;
    private static final int GYMCONN_FE_TYPE = 0xE01F;
    private static final int GYMCONN_FE_STATE_NAME = 0xE020;
    private static final int BOLT_NOTIF = 0xE022;
    private static final int BOLT_SENSOR = 0xE023;
    private static final int GYMCONN_FE_USER_DATA_CONTROL_POINT = 0xE024;
    private static final int BOLT_FIT = 0xE027;
    private static final int GYMCONN_FE_CONTROL_CONTROL_POINT = 0xE028;
    private static final int WAHOO_DFU_PACKET = 0xE02F;
    private static final int WAHOO_DFU_CONTROL_POINT = 0xE030;
    private static final int BOLT_FILE = 0xE036;
    private static final int WAHOO_ADVANCED_TRAINER_CONTROL_POINT = 0xE037;
    private static final int WAHOO_HEADWIND_CONTROL_POINT = 0xE038;
    private static final int WAHOO_BIKE_CONTROL_POINT = 0xE039;
    private static final int WAHOO_SENSOR_DIAGNOSTIC = 0xE03B;

    /**
     * Callers can treat 0 as not recognised, because only known codes are returned. Only these
     * four characters are inspected, so 128-bit vendor UUIDs are matched on them alone and the
     * rest of their digits play no part.
     */
    public static int getUuidCode(UUID uuid) {

        // the 16-bit code is read from characters 4 to 8 of the UUID string
        int uuidCode = 0;

        try {

            // Example: 00002a37-0000-1000-8000-00805f9b34fb gives the substring 2a37, which parses
            // as hex to 0x2A37 (10807). That is HEARTRATE_MEASUREMENT, so it is returned
            // unchanged. A value such as 0x180D parses fine but reaches the default and becomes 0.
            String strUuid = uuid.toString().substring(4, 8);
            uuidCode = Integer.parseInt(strUuid, 16);

        } catch (Exception e) {
            // UUID.toString always gives hex digits and dashes in a fixed layout, so in practice
            // only a null uuid lands here. uuidCode stays 0.
            Logger.error(TAG, "getUuidCode Exception", e);
            e.printStackTrace();
        }

        // codes that are not listed here are reported as 0
        switch (uuidCode) {
            // This case list must match the constants. A declared constant left out here is never
            // produced, so the later tables never receive it from this method.
            case ANCS_HEADER:
            case NORDIC_DFU_CONTROL_POINT:
            case NORDIC_DFU_PACKET:
            case GENERAL_DEVICE_NAME:
            case GENERAL_APPEARANCE:
            case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
            case BATTERY_LEVEL:
            case BATTERY_POWER_STATE:
            case BATTERY_LEVEL_STATE:
            case DEVICE_SYSTEM_ID:
            case DEVICE_MODEL_NUMBER:
            case DEVICE_SERIAL_NUMBER:
            case DEVICE_FIRMWARE_REV:
            case DEVICE_HARDWARE_REV:
            case DEVICE_SOFTWARE_REV:
            case DEVICE_MANUFACTURER_NAME:
            case HEARTRATE_MEASUREMENT:
            case RUN_SPEED_CADENCE_MEASUREMENT:
            case CYC_SPEED_CADENCE_MEASUREMENT:
            case SENSOR_LOCATION:
            case CYC_POWER_METER_MEASUREMENT:
            case CYC_POWER_METER_FEATURE:
            case CYC_POWER_METER_CONTROL_POINT:
            case WEIGHT:
            case FITNESS_MACHINE_FEATURE:
            case INDOOR_BIKE_DATA:
            case SUPPORTED_RESISTANCE_LEVEL_RANGE:
            case SUPPORTED_POWER_RANGE:
            case FITNESS_MACHINE_CONTROL_POINT:
            case FITNESS_MACHINE_STATUS:
            case ANCS_DATA:
            case ANCS_CP:
            case FIRMWARE_CONTROL_POINT:
            case SCALE_CONTROL_POINT:
            case FIRMWARE_DEBUG:
            case CYC_POWER_METER_WAHOO_CONTROL_POINT:
            case DISPLAY_CONTROL_POINT:
            case DATA_TRANSFER_CONTROL_POINT:
            case WAHOO_CONNECTION_CONTROL_POINT:
            case DISPLAY_WAHOO_ENVIRONMENTAL:
            case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
            case MOTION_ANALYSIS_MEASUREMENT:
            case TICKRX_CONTROL_POINT:
            case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
            case BOLT_WIFI:
            case BOLT_CFG:
            case BOLT_SHARE:
            case GYMCONN_FE_PROGRAM_NAME:
            case BOLT_WORKOUT:
            case GYMCONN_FE_MEASUREMENT:
            case GYMCONN_FE_STATE:
            case GYMCONN_FE_TYPE:
            case GYMCONN_FE_STATE_NAME:
            case BOLT_NOTIF:
            case BOLT_SENSOR:
            case GYMCONN_FE_USER_DATA_CONTROL_POINT:
            case BOLT_FIT:
            case GYMCONN_FE_CONTROL_CONTROL_POINT:
            case WAHOO_DFU_PACKET:
            case WAHOO_DFU_CONTROL_POINT:
            case BOLT_FILE:
            case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
            case WAHOO_HEADWIND_CONTROL_POINT:
            case WAHOO_BIKE_CONTROL_POINT:
            case WAHOO_SENSOR_DIAGNOSTIC:
                // Known codes come back unchanged, so the result can be compared directly with the
                // constants.
                return uuidCode;

            // Zero is the shared not-recognised value. canNotify and getUuidName both give it its
            // own case and do not log it.
            default:
                return 0;
        }
    }

	/**
	 * Returns true for exactly seven codes: the fitness-machine group plus WEIGHT. Every other
	 * code, including 0, returns false, and unlike canNotify nothing is logged for unmatched
	 * codes.
	 */
	@SuppressLint("SwitchIntDef")
    public static boolean isFitnessCharacteristic(int uuidCode) {
        switch (uuidCode) {

			case FITNESS_MACHINE_FEATURE:
			case SUPPORTED_RESISTANCE_LEVEL_RANGE:
			case WEIGHT:
			case INDOOR_BIKE_DATA:
			case FITNESS_MACHINE_STATUS:
			case SUPPORTED_POWER_RANGE:
			case FITNESS_MACHINE_CONTROL_POINT:

				return true;
		}

		return false;
	}

	/**
	 * Only these three codes count as control points here. Other codes whose names end in
	 * CONTROL_POINT, such as DISPLAY_CONTROL_POINT or DATA_TRANSFER_CONTROL_POINT, return false,
	 * as do 0 and unknown codes.
	 */
	@SuppressLint("SwitchIntDef")
	public static boolean isControlPoint(int uuidCode) {

		switch (uuidCode) {

			case CYC_POWER_METER_WAHOO_CONTROL_POINT:
			case FITNESS_MACHINE_CONTROL_POINT:
			case CYC_POWER_METER_CONTROL_POINT:

				return true;
		}

		return false;
	}

	/**
	 * This table is inverted: the ten listed codes are hidden, and every other code is visible,
	 * including 0 and codes getUuidCode never returns.
	 */
	@SuppressLint("SwitchIntDef")
	public static boolean isVisible(int uuidCode) {

		switch (uuidCode) {

			case BOLT_CFG:

			case BOLT_WIFI:

			case BOLT_SHARE:
			case BOLT_WORKOUT:
			case BOLT_NOTIF:
			case BOLT_FIT:
			case GENERAL_APPEARANCE:
			case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
			case BOLT_SENSOR:
			case BOLT_FILE:

				return false;
		}

		return true;
	}

	/**
	 * Every nonzero code that getUuidCode can return has its own case here, so the logging default
	 * is reached only by codes obtained some other way. productType is read only in the connection
	 * control point case and is ignored for every other code. Answers differ within related
	 * groups; for example, FITNESS_MACHINE_STATUS and INDOOR_BIKE_DATA notify but
	 * FITNESS_MACHINE_CONTROL_POINT does not, so check the single case before assuming a group
	 * rule.
	 */
	public static boolean canNotify(int uuidCode, ProductType productType) {

		switch (uuidCode) {

			// 0 means getUuidCode did not recognise the UUID. It is refused quietly, without the
			// unknown-code log.
			case 0x0000:
				return false;

			case NORDIC_DFU_CONTROL_POINT:
				return true;

			case NORDIC_DFU_PACKET:
				return true;

			case BOLT_WIFI:
			case BOLT_CFG:
				return true;

			case BOLT_WORKOUT:
				return true;

			case BOLT_SENSOR:
				return true;

			case BOLT_SHARE:
			case BOLT_NOTIF:
				return true;

			case GYMCONN_FE_TYPE:
			case GYMCONN_FE_STATE_NAME:
			case GYMCONN_FE_STATE:
			case GYMCONN_FE_MEASUREMENT:
			case GYMCONN_FE_USER_DATA_CONTROL_POINT:
			case GYMCONN_FE_PROGRAM_NAME:
				return true;

			// These two are the exceptions in their group, whose other codes above return true.
			case GYMCONN_FE_CONTROL_CONTROL_POINT:
			case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
				return false;

			case DATA_TRANSFER_CONTROL_POINT:
				return true;

			case TICKRX_CONTROL_POINT:
			case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
				return true;

			case MOTION_ANALYSIS_MEASUREMENT:
				return true;

			// The feature code of this group does not notify, while its measurement code does.
			case CYC_POWER_METER_FEATURE:
				return false;

			case CYC_POWER_METER_MEASUREMENT:
				return true;

			case CYC_POWER_METER_WAHOO_CONTROL_POINT:
			case CYC_POWER_METER_CONTROL_POINT:
				return false;

			case HEARTRATE_MEASUREMENT:
				return true;

			case RUN_SPEED_CADENCE_MEASUREMENT:
				return true;

			case CYC_SPEED_CADENCE_MEASUREMENT:
				return true;

			case SENSOR_LOCATION:
				return false;

			case DISPLAY_CONTROL_POINT:
				return true;

			case DISPLAY_WAHOO_ENVIRONMENTAL:
				return true;

			case INDOOR_BIKE_DATA:
				return true;

			case GENERAL_DEVICE_NAME:
				return false;

			case GENERAL_APPEARANCE:
				return false;

			case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
				return false;

			case FITNESS_MACHINE_FEATURE:
				return false;

			case SUPPORTED_RESISTANCE_LEVEL_RANGE:
				return false;

			case WEIGHT:
				return false;

			case SUPPORTED_POWER_RANGE:
				return false;

			case FITNESS_MACHINE_CONTROL_POINT:
				return false;

			case FITNESS_MACHINE_STATUS:
				return true;

			case DEVICE_SYSTEM_ID:
			case DEVICE_MODEL_NUMBER:
			case DEVICE_SERIAL_NUMBER:
			case DEVICE_FIRMWARE_REV:
			case DEVICE_HARDWARE_REV:
			case DEVICE_SOFTWARE_REV:
			case DEVICE_MANUFACTURER_NAME:
				return false;

			// ----------------- Firmware UUIDs

			case FIRMWARE_CONTROL_POINT:
				// In this group only the control point notifies; the debug and scale codes return
				// false.
				return true;

			case FIRMWARE_DEBUG:
				return false;

			case SCALE_CONTROL_POINT:
				return false;

			case WAHOO_DFU_PACKET:
				return true;

			case WAHOO_DFU_CONTROL_POINT:
				return true;

			case WAHOO_SENSOR_DIAGNOSTIC:
				return true;

			case BATTERY_LEVEL:
			case BATTERY_POWER_STATE:
			case BATTERY_LEVEL_STATE:
				return false;

			// ----------------------------- ANCS

			case ANCS_HEADER:
				// All three codes of this group return false.
				return false;

			case ANCS_DATA:
				return false;

			case ANCS_CP:
				return false;

			// ----------------------------- WAHOO

			case WAHOO_CONNECTION_CONTROL_POINT:
				// only this product notifies on the connection control point
				if (productType == ProductType.TIMEX_M054) {
					return true;
				}

				// Any other product type gets false, and so does a null productType, since the
				// reference comparison simply fails to match.
				return false;

			case BOLT_FILE:
				return true;

			case BOLT_FIT:
				return true;

			case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
				return true;

			case WAHOO_HEADWIND_CONTROL_POINT:
				return true;

			case WAHOO_BIKE_CONTROL_POINT:
				return true;

			// Unexpected codes are passed to Logger.unknownCode and refused.
			default:
				Logger.unknownCode(uuidCode);
				return false;
		}
	}

	/**
	 * Returns the constant's own name for each declared code, which gives readable log output. The
	 * parameter is the int code from getUuidCode, not a UUID object.
	 */
	public static String getUuidName(final int uuid) {

		switch (uuid) {

			// 0 gets the plain UNKNOWN label and is not logged, unlike the numbered label built by
			// the default.
			case 0x0000:
				return "UNKNOWN";

			case NORDIC_DFU_CONTROL_POINT:
				return "NORDIC_DFU_CONTROL_POINT";

			case NORDIC_DFU_PACKET:
				return "NORDIC_DFU_PACKET";

			case GENERAL_DEVICE_NAME:
				return "GENERAL_DEVICE_NAME";

			case GENERAL_APPEARANCE:
				return "GENERAL_APPEARANCE";

			case BOLT_WIFI:
				return "BOLT_WIFI";

			case BOLT_CFG:
				return "BOLT_CFG";

			case BOLT_WORKOUT:
				return "BOLT_WORKOUT";

			case BOLT_NOTIF:
				return "BOLT_NOTIF";

			case BOLT_SENSOR:
				return "BOLT_SENSOR";

			case BOLT_SHARE:
				return "BOLT_SHARE";

			case BOLT_FIT:
				return "BOLT_FIT";

			case BOLT_FILE:
				return "BOLT_FILE";

			case GYMCONN_FE_TYPE:
				return "GYMCONN_FE_TYPE";

			case GYMCONN_FE_STATE_NAME:
				return "GYMCONN_FE_STATE_NAME";

			case GYMCONN_FE_STATE:
				return "GYMCONN_FE_STATE";

			case GYMCONN_FE_MEASUREMENT:
				return "GYMCONN_FE_MEASUREMENT";

			case GYMCONN_FE_CONTROL_CONTROL_POINT:
				return "GYMCONN_FE_CONTROL_CONTROL_POINT";

			case GYMCONN_FE_USER_DATA_CONTROL_POINT:
				return "GYMCONN_FE_USER_DATA_CONTROL_POINT";

			case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
				return "GYMCONN_FE_SENSOR_MEASUREMENT_INPUT";

			case GYMCONN_FE_PROGRAM_NAME:
				return "GYMCONN_FE_PROGRAM_NAME";

			case MOTION_ANALYSIS_MEASUREMENT:
				return "MOTION_ANALYSIS_MEASUREMENT";

			case CYC_POWER_METER_FEATURE:
				return "CYC_POWER_METER_FEATURE";

			case CYC_POWER_METER_MEASUREMENT:
				return "CYC_POWER_METER_MEASUREMENT";

			case CYC_POWER_METER_WAHOO_CONTROL_POINT:
				return "CYC_POWER_METER_WAHOO_CONTROL_POINT";

			case HEARTRATE_MEASUREMENT:
				return "HEARTRATE_MEASUREMENT";

			case RUN_SPEED_CADENCE_MEASUREMENT:
				return "RUN_SPEED_CADENCE_MEASUREMENT";

			case CYC_SPEED_CADENCE_MEASUREMENT:
				return "CYC_SPEED_CADENCE_MEASUREMENT";

			case SENSOR_LOCATION:
				return "SENSOR_LOCATION";

			case DISPLAY_CONTROL_POINT:
				return "DISPLAY_CONTROL_POINT";

			case WAHOO_CONNECTION_CONTROL_POINT:
				return "WAHOO_CONNECTION_CONTROL_POINT";

			case TICKRX_CONTROL_POINT:
				return "TICKRX_CONTROL_POINT";

			case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
				return "TICKRX_MOTION_ANALYSIS_CUMULATIVE";

			case INDOOR_BIKE_DATA:
				return "INDOOR_BIKE_DATA";

			case WEIGHT:
				return "WEIGHT";

			case FITNESS_MACHINE_FEATURE:
				return "FITNESS_MACHINE_FEATURE";

			case SUPPORTED_RESISTANCE_LEVEL_RANGE:
				return "SUPPORTED_RESISTANCE_LEVEL_RANGE";

			case SUPPORTED_POWER_RANGE:
				return "SUPPORTED_POWER_RANGE";

			case FITNESS_MACHINE_CONTROL_POINT:
				return "FITNESS_MACHINE_CONTROL_POINT";

			case FITNESS_MACHINE_STATUS:
				return "FITNESS_MACHINE_STATUS";

			case FIRMWARE_CONTROL_POINT:
				return "FIRMWARE_CONTROL_POINT";

			case SCALE_CONTROL_POINT:
				return "SCALE_CONTROL_POINT";

			case WAHOO_DFU_PACKET:
				return "WAHOO_DFU_PACKET";

			case WAHOO_DFU_CONTROL_POINT:
				return "WAHOO_DFU_CONTROL_POINT";

			case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
				return "WAHOO_ADVANCED_TRAINER_CONTROL_POINT";

			case WAHOO_HEADWIND_CONTROL_POINT:
				return "WAHOO_HEADWIND_CONTROL_POINT";

			case WAHOO_BIKE_CONTROL_POINT:
				return "WAHOO_BIKE_CONTROL_POINT";

			case DATA_TRANSFER_CONTROL_POINT:
				return "DATA_TRANSFER_CONTROL_POINT";

			case WAHOO_SENSOR_DIAGNOSTIC:
				return "WAHOO_SENSOR_DIAGNOSTIC";

			case CYC_POWER_METER_CONTROL_POINT:
				return "CYC_POWER_METER_CONTROL_POINT";

			case DISPLAY_WAHOO_ENVIRONMENTAL:
				return "DISPLAY_WAHOO_ENVIRONMENTAL";

			case FIRMWARE_DEBUG:
				return "FIRMWARE_DEBUG";

			case BATTERY_LEVEL:
				return "BATTERY_LEVEL";
			case BATTERY_POWER_STATE:
				return "BATTERY_POWER_STATE";
			case BATTERY_LEVEL_STATE:
				return "BATTERY_LEVEL_STATE";

			case DEVICE_SYSTEM_ID:
				return "DEVICE_SYSTEM_ID";
			case DEVICE_MODEL_NUMBER:
				return "DEVICE_MODEL_NUMBER";
			case DEVICE_SERIAL_NUMBER:
				return "DEVICE_SERIAL_NUMBER";
			case DEVICE_FIRMWARE_REV:
				return "DEVICE_FIRMWARE_REV";
			case DEVICE_HARDWARE_REV:
				return "DEVICE_HARDWARE_REV";
			case DEVICE_SOFTWARE_REV:
				return "DEVICE_SOFTWARE_REV";
			case DEVICE_MANUFACTURER_NAME:
				return "DEVICE_MANUFACTURER_NAME";

			case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
				return "GENERAL_PERIPHERAL_PREF_CONN_PARAMS";

			case ANCS_HEADER:
				return "ANCS_HEADER";
			case ANCS_DATA:
				return "ANCS_DATA";
			case ANCS_CP:
				return "ANCS_CP";

			// --------------- UNKNOWN --------------

			default:
				Logger.unknownCode(uuid);
				return "UNKNOWN_" + uuid;
		}

	}
}
