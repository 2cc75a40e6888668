/*
 * Rider position values paired with codes. A reverse-lookup SparseArray is built once during class
 * initialisation.
 */
package app.feature;

import android.util.SparseArray;

public enum RiderPosition {
    NOT_AVAILABLE(0x00), UNKNOWN(0x01), SITTING(0x02), STANDING(0x03), INVALID(0xFF);

    private final static SparseArray<RiderPosition> BY_CODE = new SparseArray<RiderPosition>();

    static {
        for (RiderPosition value : RiderPosition.values()) {
            BY_CODE.put(value.getCode(), value);
        }
    }

    /**
     * Returns null for a code with no entry, for example 0x04.
     */
    public static RiderPosition fromCode(int code) {
        return BY_CODE.get(code);
    }

    private final byte code;

    private RiderPosition(int code) {
        this.code = (byte) code;
    }

    /**
     * @return Returns the code.
     */
    private int getCode() {
        return code;
    }

}
