package connector.shimano;

/**
 * The component of a shifting system that a battery belongs to, by its battery id.
 */
public enum ComponentType {
    SYSTEM(0),
    FRONT_DERAILLEUR(1),
    REAR_DERAILLEUR(2),
    LEFT_SHIFTER(3),
    RIGHT_SHIFTER(4),
    EXTENSION_SHIFTER_ONE(5),
    LEFT_EXTENSION_SHIFTER_ONE(6),
    RIGHT_EXTENSION_SHIFTER_ONE(7),
    EXTENSION_SHIFTER_TWO(8),
    LEFT_EXTENSION_SHIFTER_TWO(9),
    RIGHT_EXTENSION_SHIFTER_TWO(10),
    UNKNOWN(-1);

    private final int code;

    ComponentType(int code) {
        this.code = code;
    }

    /**
     * @return the component with this battery id, or null
     */
    public static ComponentType fromCode(int code) {
        for (ComponentType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // UNKNOWN is returned only for -1; any other unlisted id gives null.
        return null;
    }
}
