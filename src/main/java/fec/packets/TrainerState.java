/*
 * Maps codes 1-4 to constants. fromCode returns null for 0 and for 5-15, the other values that the
 * 4-bit nibble passed in can hold.
 */
package fec.packets;

public enum TrainerState {
    ASLEEP              (1),
    READY               (2),
    IN_USE              (3),
    FINISHED_PAUSED     (4);

    public final static TrainerState[] VALUES = values();
    private final int code;
    TrainerState(int value) { code = value; }

    public static TrainerState fromCode(int code) {
        for (TrainerState state : VALUES) {
            if (state.code == code) return state;
        }
        return null;
    }
}
