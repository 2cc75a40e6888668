/*
 * Gender values with integer codes. Class initialization checks that each code is unique and
 * indexes the values by code in a SparseArray.
 */
package profile;

import android.util.SparseArray;

public enum Gender {
    NONE(0),
    MALE(1),
    FEMALE(2);

    public static final Gender VALUES[] = values();

    private final int code;

    Gender(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * This is declared before the static block so it exists when the block runs. Static
     * initializers execute in textual order, after VALUES has been filled.
     */
    private static SparseArray<Gender> codeMap = new SparseArray<>();
    static {
        for (Gender gender : VALUES) {
            if (codeMap.indexOfKey(gender.code) >= 0) {
                throw new AssertionError("Non unique code " + gender.code);
            }

            codeMap.put(gender.code, gender);
        }
    }
}
