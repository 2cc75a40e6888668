package connector.pedal;

/**
 * The pedal of a power meter that a battery belongs to, by its battery id.
 */
public enum PedalSide {
    RIGHT_PEDAL(0),
    LEFT_PEDAL(1),
    UNKNOWN(-1);

    private final int code;

    PedalSide(int code) {
        this.code = code;
    }

    /**
     * @return the side with this battery id, or null
     */
    public static PedalSide fromCode(int code) {
        for (PedalSide side : values()) {
            if (side.code == code) {
                return side;
            }
        }
        // UNKNOWN is returned only for -1; any other unlisted id gives null.
        return null;
    }
}
