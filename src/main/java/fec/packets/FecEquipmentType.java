/*
 * Maps the equipment-type code from a general data page to a constant. The codes are 16 and 19 to
 * 25, so 17 and 18 have no constant. FecGeneralDataPacket treats any code without a constant as a
 * decoding error.
 */
package fec.packets;

public enum FecEquipmentType {
    GENERAL                     (16),
    TREADMILL                   (19),
    ELLIPTICAL                  (20),
    STATIONARY_BIKE             (21),
    ROWER                       (22),
    CLIMBER                     (23),
    NORDIC_SKIER                (24),
    TRAINER                     (25);

    /**
     * values() returns a new array on each call, so the array is cached once for fromCode's scans.
     */
    public static final FecEquipmentType[] VALUES = values();
    private final int code;

    FecEquipmentType(int value) {
        code = value;
    }

    public static FecEquipmentType fromCode(int code) {
        for (FecEquipmentType type : VALUES) {
            if (type.code == code)
                return type;
        }
        // Unlisted codes such as 17 give null, so callers must check for it.
        return null;
    }

    public boolean isTrainer() { return (this == TRAINER); }
    
}
