/*
 * Decodes the gear shifting adjustment page into the remote switch input and up to two
 * GearAdjustment values, one per side. Each side's current, maximum and minimum are read in the
 * constructor.
 */
package welrarex;

import com.dsi.ant.message.MessageUtils;

/**
 * Gear shifting adjustment page. A front or rear adjustment is absent when its current value is
 * 0xFF.
 */
public class GearShiftingPage extends AntDataPageShim {

    private final RemoteSwitchInput switchInput;

    private final GearAdjustment frontAdjustment;

    private final GearAdjustment rearAdjustment;

    /** examine all data bytes to populate the appropriate fields of this class */
    public GearShiftingPage(byte[] temp) {

        switchInput = new RemoteSwitchInput((int) MessageUtils.k(temp, 1, 1));

        /* initialize & populate gear adjustment values */
        int frontCurrent = (int) MessageUtils.k(temp, 2, 1);
        // All six values are read even when a side turns out to be absent, and are then discarded
        // for that side.
        int rearCurrent = (int) MessageUtils.k(temp, 3, 1);
        int frontMax = (int) MessageUtils.k(temp, 4, 1);
        int rearMax = (int) MessageUtils.k(temp, 5, 1);
        int frontMin = (int) MessageUtils.k(temp, 6, 1);
        int rearMin = (int) MessageUtils.k(temp, 7, 1);

        // A front current value of 0xFF leaves frontAdjustment null, and hasFrontAdjustment then
        // returns false.
        if (0xFF == frontCurrent) {
            frontAdjustment = null;
        } else {
            // Arguments go in the order current, min, max, although the page provides max before
            // min.
            frontAdjustment = new GearAdjustment(frontCurrent, frontMin, frontMax, -127);
        }
        if (0xFF == rearCurrent) {
            rearAdjustment = null;
        } else {
            rearAdjustment = new GearAdjustment(rearCurrent, rearMin, rearMax, -127);
        }
    }

    @Override
    public PageType getPageType() {
        return PageType.GEAR_SHIFTING_ADJUSTMENT;
    }

    /**
     * Callers should check this before relying on the front adjustment, as the field may be null.
     */
    public boolean hasFrontAdjustment() {
        return frontAdjustment != null;
    }

    public boolean hasRearAdjustment() {
        return rearAdjustment != null;
    }

    @Override
    public String toString() {
        // Absent sides are left out of the text rather than printed as null.
        StringBuilder sb = new StringBuilder("Gear Shifting Adjustment Page:");

        sb.append(" Remote Switch Input=").append(switchInput);

        if (hasFrontAdjustment()) {
            sb.append(" Front Adjustment=").append(frontAdjustment);
        }

        if (hasRearAdjustment()) {
            sb.append(" Rear Adjustment=").append(rearAdjustment);
        }

        return sb.toString();
    }
}
