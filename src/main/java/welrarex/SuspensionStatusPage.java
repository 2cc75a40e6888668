/*
 * Decodes the suspension status page into one position value, read once in the constructor.
 */
package welrarex;

import com.dsi.ant.message.MessageUtils;

/** Suspension status page: the current suspension position. */
public class SuspensionStatusPage extends AntDataPageShim {

    /** Suspension position. */
    public enum SuspensionPosition {
        DESCEND(0x00),
        TRAIL(0x01),
        CLIMB(0x02),
        NO_SUSPENSION(0xFF),
        ;

        /**
         * Cached once so that each fromNumber call does not copy a new array from values().
         */
        private static final SuspensionPosition[] VALUES = values();

        private final int number;

        private SuspensionPosition(int number) {
            this.number = number;
        }

        private boolean matchesNumber(int number) {
            return number == this.number;
        }

        /**
         * Any unmatched number, for example 0x05, yields NO_SUSPENSION, the same as an explicit
         * 0xFF, so a bad value cannot be told apart from a bike without suspension.
         */
        public static SuspensionPosition fromNumber(int number) {
            SuspensionPosition result = NO_SUSPENSION;
            for (SuspensionPosition value : VALUES) {
                if (value.matchesNumber(number)) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }

    private final SuspensionPosition position;

    /** examine all data bytes to populate fields of this class */
    public SuspensionStatusPage(byte[] temp) {
        // The position is the only field this page keeps.
        position = SuspensionPosition.fromNumber((int) MessageUtils.k(temp, 1, 1));
    }

    public PageType getPageType() {
        return PageType.SUSPENSION_STATUS;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimSuspensionStatus [pos=" + position + "]";
    }
}
