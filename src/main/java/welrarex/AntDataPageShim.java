/*
 * Maps the first byte of a received ANT data page to a page type and builds the matching page
 * subclass from the whole byte array. Each subclass decodes its own fields in its constructor and
 * reports its type through getPageType. Unrecognised page numbers give null rather than an
 * exception, so callers of parse must check for null.
 */
package welrarex;

import ant.WelraRex;
import app.codec.ByteUtils;
import app.logging.TagLogger;

/** Base of the ANT data pages, created from the raw page bytes by {@link #parse(byte[])}. */
public abstract class AntDataPageShim extends WelraRex {

    private static final TagLogger log = new TagLogger("ANTDataPageShim");

    /** Page types by page number. */
    public enum PageType {

        BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0x00),

        GEAR_SHIFTING_ADJUSTMENT(0x02),

        SUSPENSION_STATUS(0x03),

        SWITCH_STATUS(0x04),

        BIKE_STATUS(0x11),

        ANT_SLAVE_STATUS(0x80),

        /** Page number not recognised. */
        UNKNOWN(0xFFFF),

        ;

        /**
         * Cached once so that each fromNumber call does not copy a new array from values().
         */
        private static final AntDataPageShim.PageType[] VALUES =
                AntDataPageShim.PageType.values();

        private final int number;

        private PageType(int number) {
            this.number = number;
        }

        private boolean matchesNumber(int number) {
            return number == this.number;
        }

        /**
         * Linear scan of the constants; a number that matches none, such as 0x05, falls back to
         * UNKNOWN.
         */
        public static AntDataPageShim.PageType fromNumber(int number) {
            for (AntDataPageShim.PageType value : VALUES) {
                if (value.matchesNumber(number)) return value;
            }
            return PageType.UNKNOWN;
        }

        public int getNumber() {
            return number;
        }
    }

    protected AntDataPageShim() {}

    public static AntDataPageShim parse(byte[] bytes) {
        // An empty array throws ArrayIndexOutOfBoundsException here before any type lookup.
        final int number = ByteUtils.toUnsigned(bytes[0]);
        final PageType type = PageType.fromNumber(number);

        switch (type) {
            case ANT_SLAVE_STATUS:
                return new AntSlaveStatusPage(bytes);
            case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                return new BattSpeedsPage(bytes);
            case BIKE_STATUS:
                return new BikeStatusPage(bytes);
            case GEAR_SHIFTING_ADJUSTMENT:
                return new GearShiftingPage(bytes);
            case SUSPENSION_STATUS:
                return new SuspensionStatusPage(bytes);
            case SWITCH_STATUS:
                return new SwitchStatusPage(bytes);

            // UNKNOWN is only reached through the fromNumber fallback, because a page number read
            // from one unsigned byte lies in 0..255.
            case UNKNOWN:
                log.warn("create unknown pageNumber", number);
                return null;

            // Reached only if a constant is added to PageType without a case in this switch.
            default:
                TagLogger.logStatic(type);
                return null;
        }
    }

    public abstract PageType getPageType();

}
