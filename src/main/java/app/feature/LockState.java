/*
 * Lock states, each paired with a one-byte code.
 */
package app.feature;

public enum LockState {
    UNLOCKED(0x00),
    LOCKED(0x01),
    UNKNOWN(0xFF);

    public static final LockState VALUES[] = values();

    /**
     * Linear search over the three values; an unmatched code such as 0x02 returns null, not
     * UNKNOWN.
     */
    public static LockState fromCode(int code) {
        for (LockState v : VALUES) {
            if (v.code == code)
                return v;
        }

        return null;
    }

    private final int code;

    LockState(int inCode) {
        code = inCode;
    }
}
