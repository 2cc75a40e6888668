/*
 * Maps a numeric calibration status code to a readable name for log output, used by the toString
 * methods of the calibration and sensor-mode replies.
 */
package ppm;

import androidx.annotation.NonNull;

public class CalibErrorCodes {
    @NonNull
    public static String errorName(int code) {
        switch(code) {
            case 0x00: return "NO_ERROR";
            case 0x01: return "PARAMETER";
            case 0x02: return "BATTERY";
            case 0x03: return "ZERO";
            case 0x04: return "ZERO_RANGE";

            case 0x06: return "NOISE";
            case 0x07: return "LOAD_WITHOUT_ZERO";
            case 0x08: return "LOAD_OUT_OF_RANGE";

            case 0x0A: return "NO_RSP_FROM_SUB";
            case 0x0B: return "NOT_SUPPORTED";
            case 0x0C: return "OTHER";
            case 0x0D: return "TEMP_RAPID_CHANGE";

            // Codes with no case, including 0x05, 0x09 and anything above 0x0D, get a name built
            // from the decimal value; for example, 5 becomes UNKNOWN_5.
            default:
                return "UNKNOWN_" + code;

        }
    }
}
