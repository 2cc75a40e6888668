package app.ble;

/**
 * Names the notification setup modes: 0 indication, 1 notification, any other value disables.
 */
public final class WriteTypeNames {

    private WriteTypeNames() {
    }

    /**
     * Only 0 and 1 enable; every other value, negatives included, names disabling.
     */
    public static String nameOf(int writeType) {
        switch (writeType) {
            case 0:
                return "ENABLE_INDICATION";
            case 1:
                return "ENABLE_NOTIFICATION";
            default:
                return "DISABLE_NOTIFICATION";
        }
    }
}
