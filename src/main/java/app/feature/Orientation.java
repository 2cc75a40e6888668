/*
 * Orientation values paired with integer codes 0 to 6. A code-to-value SparseArray is filled once
 * during class initialisation and backs the reverse lookup.
 */
package app.feature;

import android.util.SparseArray;

public enum Orientation {
    FaceDown(6), FaceUp(5), NotAvailable(0), RightDown(4), RightUp(3), TopDown(2), TopUp(1);

    private final static SparseArray<Orientation> BY_CODE = new SparseArray<Orientation>();

    static {
        for (Orientation value : Orientation.values()) {
            BY_CODE.put(value.getCode(), value);
        }
    }

    /**
     * SparseArray.get returns null for an absent key, so a code outside 0 to 6 yields null.
     */
    public static Orientation fromCode(int code) {
        return BY_CODE.get(code);
    }

    private final int code;

    private Orientation(int code) {
        this.code = code;
    }

    /**
     * @return Returns the code.
     */
    public int getCode() {
        return code;
    }

}
