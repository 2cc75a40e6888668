package firmware;

/**
 * The firmware bank a device runs from, as told by the ".a" or ".b" suffix of its firmware
 * revision.
 */
public enum FirmwareLocation {
    A_SIDE, B_SIDE, UNKNOWN;

    /**
     * @return the bank that a new image is written to: the one the device is not running from
     */
    public FirmwareLocation getTargetLocation() {
        // UNKNOWN has no opposite bank, so it maps to itself.
        switch (this) {
            case A_SIDE:
                return B_SIDE;
            case B_SIDE:
                return A_SIDE;
            default:
                return UNKNOWN;
        }
    }
}
