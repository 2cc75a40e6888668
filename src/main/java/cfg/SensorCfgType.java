package cfg;

/**
 * Configuration items of a sensor paired with a head unit, by code.
 */
public enum SensorCfgType {
    DISPLAY_NAME(0),
    SENSOR_LOCATION(1),
    FRONT_GEAR_CFG(2),
    REAR_GEAR_CFG(3),
    WHEEL_CIRC_MM(4),
    CTF_OFFSET_HZ(5),
    CHARGE_COUNT(6),
    WHEEL_CIRC_AUTO_CAL(7),
    CRANK_LENGTH_M(8),
    ODOMETER_M(9);

    /**
     * @return the item for code, or null if the code is unknown
     */
    public static SensorCfgType fromCode(int code) {
        // Matches the stored code, not the position, so constants can be reordered while each
        // keeps its code. An unknown code gives null.
        for (SensorCfgType item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        return null;
    }

    private final int code;

    SensorCfgType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
