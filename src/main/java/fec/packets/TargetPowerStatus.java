/*
 * Maps codes 0-3 to constants. FecSpecificTrainerDataPacket passes in a full 4-bit nibble, so
 * fromCode returns null for 4 to 15.
 */
package fec.packets;

public enum TargetPowerStatus {

    AT_TARGET_POWER     (0),
    TOO_LOW             (1),
    TOO_HIGH            (2),
    UNDETERMINED        (3);
    
    public final static TargetPowerStatus[] VALUES = values();
    private final int code;
    TargetPowerStatus(int value) { code = value; }

    public static TargetPowerStatus fromCode(int code) {
        for (TargetPowerStatus status : VALUES) 
        {
            if (status.code == code) return status;
        }
        return null;
    }
    
}
