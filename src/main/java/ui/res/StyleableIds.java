/*
 * Groups fixed, ordered int id arrays and small int mode constants.
 */
package ui.res;

public final class StyleableIds {
    /**
     * Any reader that indexes these arrays depends on entry order, so inserting or reordering
     * entries shifts every later position.
     */
    public static final int[] attrsExtra = { 0x01010003, 0x010100d0, 0x010100d1 };

    public static final int[] attrsLarge = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };

    public static final int[] attrsPair = { 0x010101a5, 0x01010514 };

    public static final int[] attrsPrimary = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f03002d, 0x7f030221 };

    public static final int[] attrsSecondary = { 0x7f0301c3, 0x7f0301c4, 0x7f0301c5, 0x7f0301c6, 0x7f0301c7, 0x7f0301c8, 0x7f0301c9 };

    public static final int[] attrsSmall = { 0x01010003, 0x010100d1 };

    public static final int[] attrsTertiary = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0301c1, 0x7f0301ca, 0x7f0301cb, 0x7f0301cc, 0x7f03043e };

    public static final int MODE_NONE = 0;

    public static final int MODE_ONE = 1;

    /**
     * Shares the value 1 with MODE_ONE, so a switch can hold only one case for both.
     */
    public static final int MODE_ONE_ALT = 1;

    public static final int MODE_TWO = 2;

    /**
     * Shares the value 0 with MODE_NONE.
     */
    public static final int MODE_ZERO_ALT = 0;
}
