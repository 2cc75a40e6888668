/*
 * Maps 2-bit speed condition codes 0-2 to constants. fromCode scans VALUES and returns null for
 * code 3, the only other value the masked field in FecCalibrationInProgressPacket can hold.
 */
package fec.packets;

public enum SpeedCondition {
    NOT_APPLICABLE              (0),
    TOO_LOW                     (1),
    OK                          (2);

    public final static SpeedCondition[] VALUES = values();
    private final int code;

    SpeedCondition(int value) {
        code = value;
    }

    public static SpeedCondition fromCode(int code) {
        for (SpeedCondition condition : VALUES) {
            if (condition.code == code)
                return condition;
        }
        return null;
    }

}
