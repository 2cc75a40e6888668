/*
 * Decodes the battery level and number of speeds page: the remote switch input, the current front
 * and rear speeds with their validity, the battery level and the shift system state. Each value is
 * read once in the constructor and kept in a final field. Invalid inputs are mapped to fallbacks
 * instead of throwing: the battery becomes 0, an unmatched state becomes INVALID, and getSpeed
 * gives -1 for a speed that is not valid.
 */
package welrarex;

import app.logging.Logger;
import com.dsi.ant.message.MessageUtils;

/** Battery level and number of speeds, page 0x00. */
public class BattSpeedsPage extends AntDataPageShim {

    /** System status of the gear shifting. */
    public enum ShiftState {
        NORMAL(0x00),
        ADJUSTING(0x01),
        RESETTING(0x02),
        INVALID(0xFF),
        ;

        /**
         * Cached once so that each fromNumber call does not copy a new array from values().
         */
        private static final ShiftState[] VALUES = values();

        private final int number;

        private ShiftState(int number) {
            this.number = number;
        }

        private boolean matchesNumber(int number) {
            return number == this.number;
        }

        /**
         * Any unmatched number, for example 0x03, yields INVALID, the same as an explicit 0xFF.
         */
        public static ShiftState fromNumber(int number) {
            ShiftState result = INVALID;
            for (ShiftState value : VALUES) {
                if (value.matchesNumber(number)) {
                    result = value;
                    break;
                }
            }
            return result;
        }

    }

    /**
     * Used only in toString.
     */
    private final RemoteSwitchInput switchInput;

    // Field # 2
    private final int frontSpeed;

    private final ShiftValidity frontShift;

    // Field #3
    private final int rearSpeed;

    private final ShiftValidity rearShift;

    // Field #4
    private final int battery;

    // Field #5
    private final ShiftState systemStatus;

    /** examine all Ant Message Payload bytes to populate fields */
    public BattSpeedsPage(byte[] temp) {
        switchInput = new RemoteSwitchInput((int) MessageUtils.k(temp, 1, 1));

        /* initialize & populate front shifting speed values */
        frontSpeed = (int) MessageUtils.k(temp, 2, 1);
        frontShift = ShiftValidity.fromValue(frontSpeed);

        /* initialize & populate rear shifting speed values */
        rearSpeed = (int) MessageUtils.k(temp, 3, 1);
        rearShift = ShiftValidity.fromValue(rearSpeed);

        // Battery is read through readBattery so that out-of-range values are normalised before
        // being stored.
        battery = readBattery(temp);

        // system status..
        systemStatus = ShiftState.fromNumber((int) MessageUtils.k(temp, 5, 1));
    }

    // Treat a battery value outside 0..100 as 0 battery.
    private static int readBattery(byte[] temp) {
        // A raw value of 150 gives 0, and so does any negative value; 0 and 100 themselves pass
        // through unchanged.
        int battery = (int) MessageUtils.k(temp, 4, 1);

        if (battery < 0 || battery > 100) {
            return 0;
        }

        return battery;
    }

    @Override
    public PageType getPageType() {
        return PageType.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Returns the zero-based speed of wheel 0 (front) or 1 (rear), or -1 if it is not valid.
     */
    public int getSpeed(int wheel) {
        switch (wheel) {
            case 0: // front
                if (frontShift != ShiftValidity.VALID) {
                    return -1;
                }
                return frontSpeed - 1;
            case 1: // rear
                if (rearShift != ShiftValidity.VALID) {
                    return -1;
                }
                return rearSpeed - 1;
            // Any wheel other than 0 or 1 is logged through logAssert and treated as not valid.
            default:
                Logger.logAssert(wheel);
                return -1;
        }
    }

    @Override
    public String toString() {
        return "ANTDataPageShimBattSpeeds [sys="
                + systemStatus
                + " frontShift="
                + frontShift
                + " rearShift="
                + rearShift
                + " frontSpd="
                + frontSpeed
                + " rearSpd="
                + rearSpeed
                + " switchIn="
                + switchInput
                + " batt="
                + battery
                + "]";
    }
}
