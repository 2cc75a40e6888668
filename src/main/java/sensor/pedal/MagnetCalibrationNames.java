package sensor.pedal;

public class MagnetCalibrationNames {

    /**
     * Names the local magnet calibration modes; values not listed get the raw number appended,
     * for example 9 gives "UNKNOWN_9".
     */
    public static String describeCalibrationMode(int calibrationMode) {
        switch (calibrationMode) {
            case 0:
                return "OFF";
            case 1:
                return "ENTERING";
            case 2:
                return "CALIBRATING";
            case 3:
                return "SAMPLES_COMPLETE";
            case 4:
                return "EXITING_SAVE";
            case 5:
                return "EXITING_NO_SAVE";
            // 255 has its own name, unlike the unlisted values.
            case 255:
                return "UNKNOWN";
            default:
                // A negative mode gives, for example, "UNKNOWN_-1".
                return "UNKNOWN_" + calibrationMode;
        }
    }
}
