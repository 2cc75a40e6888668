package welrarex;

import com.dsi.ant.message.MessageUtils;

/** Bike status page: the maximum front and rear speeds. */
public class BikeStatusPage extends AntDataPageShim {

    // Field # 2
    private final int maxFrontSpeed;

    /**
     * Validity of the raw maximum front speed from byte 2.
     */
    private final ShiftValidity frontShift;

    // Field #3
    private final int maxRearSpeed;

    private final ShiftValidity rearShift;

    /** examine all Ant Message Payload bytes to populate fields */
    public BikeStatusPage(byte[] temp) {

        /* initialize & populate front shifting speed values */
        maxFrontSpeed = (int) MessageUtils.k(temp, 2, 1);
        // Byte 1 is not read by this page.
        frontShift = ShiftValidity.fromValue(maxFrontSpeed);

        /* initialize & populate rear shifting speed values */
        maxRearSpeed = (int) MessageUtils.k(temp, 3, 1);
        rearShift = ShiftValidity.fromValue(maxRearSpeed);
    }

    @Override
    public PageType getPageType() {
        return PageType.BIKE_STATUS;
    }

    public ShiftValidity getFrontShift() {
        return frontShift;
    }

    /**
     * Raw value, returned whether or not frontShift is valid.
     */
    public int getMaxFrontSpeed() {
        return maxFrontSpeed;
    }

    public int getMaxRearSpeed() {
        return maxRearSpeed;
    }

    public ShiftValidity getRearShift() {
        return rearShift;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimBikeStatus [frontShift="
                + frontShift
                + " rearShift="
                + rearShift
                + " maxFrontSpd="
                + maxFrontSpeed
                + " maxRearSpd="
                + maxRearSpeed
                + "]";
    }
}
