package welrarex;

/**
 * Whether a shifting speed read from a page holds a value: 0xFF means it does not.
 */
public enum ShiftValidity {
    VALID,
    INVALID;

    public static ShiftValidity fromValue(int value) {
        // Only 0xFF is invalid; every other value, 0 included, counts as valid.
        return value == 0xFF ? INVALID : VALID;
    }
}
