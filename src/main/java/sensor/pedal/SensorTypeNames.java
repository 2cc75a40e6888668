/*
 * Turns numeric sensor type codes into readable names for text output.
 */
package sensor.pedal;

public class SensorTypeNames {

    public static String describeSensorType(int sensorType) {
        switch (sensorType) {
            case 0:
                return "ANT_PLUS_RIGHT";
            case 1:
                return "ANT_PLUS_LEFT";
            case 2:
                return "ANT_PLUS_DUAL_MAIN";
            case 3:
                return "ANT_PLUS_DUAL_SUB";
            case 4:
                return "PEDALLING_SENSOR_RIGHT";
            case 5:
                return "PEDALLING_SENSOR_LEFT";
            case 6:
                return "ANT_PLUS_DUAL_MAIN_NO_SUB";
            case 7:
                return "PEDALLING_SENSOR_RIGHT_HIGH";
            case 8:
                return "PEDALLING_SENSOR_LEFT_HIGH";
            // 255 gets its own case, so it maps to plain "UNKNOWN".
            case 255:
                return "UNKNOWN";
            // Any other number keeps its value in the name, so 9 gives "UNKNOWN_9" and -1 gives
            // "UNKNOWN_-1".
            default:
                return "UNKNOWN_" + sensorType;
        }
    }
}
