/*
 * Maps temperature condition codes to constants, and every 2-bit value 0-3 has one. So fromCode,
 * given the masked code from FecCalibrationInProgressPacket, never returns null there.
 */
package fec.packets;

public enum TemperatureCondition {
    NOT_APPLICABLE              (0),
    TOO_LOW                     (1),
    OK                          (2),
    TOO_HIGH                    (3);

    public final static TemperatureCondition[] VALUES = values();
    private final int code;

    TemperatureCondition(int value) {
        code = value;
    }

    public static TemperatureCondition fromCode(int code) {
        for (TemperatureCondition condition : VALUES) {
            if (condition.code == code)
                return condition;
        }
        return null;
    }
}
