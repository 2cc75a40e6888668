package app.util;

import java.util.Locale;

/**
 * Constants shared by the Bluetooth code.
 */
public final class BtleConstants {

    /** Locale for case changes of addresses and UUID strings, independent of the user's locale. */
    public static final Locale LOCALE = Locale.US;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private BtleConstants() {
    }
}
