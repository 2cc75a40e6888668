/*
 * Defines integer result codes for a firmware upgrade, numbered 0 to 19 with no gaps, plus a
 * static toString that turns a code back into its constant name for logging. A code outside that
 * range is reported through Logger.unexpected and still gets a printable name. The annotation has
 * source retention and no members, so it only marks int parameters meant to hold these codes; it
 * checks nothing at compile time or at run time.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxFirmwareUpgradeResult {

    /**
     * Source-retention marker for ints holding these codes; it does not limit which values callers
     * can pass.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFirmwareUpgradeResultEnum {
    }

    public static final int SUCCESS = 0;
    public static final int BUSY = 1;
    public static final int DEVICE_CONNECTION_ERROR = 2;
    public static final int DEVICE_CRC_ERROR = 3;
    public static final int DEVICE_ERROR = 4;
    public static final int DEVICE_NO_DFU_MODE = 5;
    public static final int DEVICE_TIMEOUT = 6;

    public static final int DOWNLOAD_CONNECTION_ERROR = 7;

    public static final int DOWNLOAD_SERVER_ERROR = 8;
    public static final int ENCRYPTED_NOT_SUPPORTED = 9;
    public static final int FIRMWARE_MISSING_ERROR = 10;
    public static final int FIRMWARE_PARSE_ERROR = 11;
    public static final int FIRMWARE_UPGRADE_NOT_SUPPORTED = 12;
    public static final int INVALID_TARGET_LOCATION_AB = 13;
    public static final int NOT_READY = 14;
    public static final int UNRECOGNIZED_DEVICE = 15;
    public static final int UPGRADE_ALREADY_IN_PROGRESS = 16;
    public static final int USER_CANCELLED = 17;
    public static final int FILE_ERROR = 18;
    public static final int INSUFFICIENT_BATTERY = 19;

    /**
     * Maps each constant to its own name through a switch, so a new code needs both a constant and
     * a case here, or it will be logged as unexpected.
     */
    @NonNull
    public static String toString(@CruxFirmwareUpgradeResultEnum int value) {
        switch (value) {
            case SUCCESS:
                return "SUCCESS";
            case BUSY:
                return "BUSY";
            case DEVICE_CONNECTION_ERROR:
                return "DEVICE_CONNECTION_ERROR";
            case DEVICE_CRC_ERROR:
                return "DEVICE_CRC_ERROR";
            case DEVICE_ERROR:
                return "DEVICE_ERROR";
            case DEVICE_NO_DFU_MODE:
                return "DEVICE_NO_DFU_MODE";
            case DEVICE_TIMEOUT:
                return "DEVICE_TIMEOUT";
            case DOWNLOAD_CONNECTION_ERROR:
                return "DOWNLOAD_CONNECTION_ERROR";
            case DOWNLOAD_SERVER_ERROR:
                return "DOWNLOAD_SERVER_ERROR";
            case ENCRYPTED_NOT_SUPPORTED:
                return "ENCRYPTED_NOT_SUPPORTED";
            case FIRMWARE_MISSING_ERROR:
                return "FIRMWARE_MISSING_ERROR";
            case FIRMWARE_PARSE_ERROR:
                return "FIRMWARE_PARSE_ERROR";
            case FIRMWARE_UPGRADE_NOT_SUPPORTED:
                return "FIRMWARE_UPGRADE_NOT_SUPPORTED";
            case INVALID_TARGET_LOCATION_AB:
                return "INVALID_TARGET_LOCATION_AB";
            case NOT_READY:
                return "NOT_READY";
            case UNRECOGNIZED_DEVICE:
                return "UNRECOGNIZED_DEVICE";
            case UPGRADE_ALREADY_IN_PROGRESS:
                return "UPGRADE_ALREADY_IN_PROGRESS";
            case USER_CANCELLED:
                return "USER_CANCELLED";
            case FILE_ERROR:
                return "FILE_ERROR";
            case INSUFFICIENT_BATTERY:
                return "INSUFFICIENT_BATTERY";
            // Unknown codes are logged and still get a name rather than throwing; for example
            // toString(42) logs 42 and returns "UNKNOWN_42", and a negative code such as -1 gives
            // "UNKNOWN_-1".
            default:
                Logger.unexpected(value);
                return "UNKNOWN_" + value;
        }
    }

}
