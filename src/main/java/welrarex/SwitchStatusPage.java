/*
 * Decodes the switch status page into four SwitchState values, one per switch. Each state splits
 * one raw value into a 4-bit sequence number and a command. getSwitch selects one of them by
 * SwitchSide, and SwitchCommand.toSwitchEvent translates the command into the app's ButtonEvent.
 */
package welrarex;

import app.feature.ButtonEvent;
import app.logging.Logger;
import com.dsi.ant.message.MessageUtils;

/** Switch status page: the state of the switches L1, R1, L2 and R2. */
public class SwitchStatusPage extends AntDataPageShim {

    /** Each switch input has a 4 bit sequence number. */
    public static class SwitchState {

        private final int seq;

        private final SwitchCommand cmd;

        /**
         * The low nibble is the sequence and the high nibble the command, kept unshifted to match
         * the command codes. 0x23 gives sequence 3 and LONG_PRESS.
         */
        public SwitchState(int data) {
            seq = (data & 0x0F);
            // An unassigned high nibble such as 0x50 becomes NO_SWITCH, so cmd is never null.
            cmd = SwitchCommand.fromCode(data & 0xF0);
        }

        public SwitchCommand getCommand() {
            return cmd;
        }

        public int getSeq() {
            return seq;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof SwitchState) {
                SwitchState other = (SwitchState) o;
                // Two states are equal only when both sequence and command match, so a repeated
                // press with a new sequence number compares as different.
                return seq == other.seq && cmd.equals(other.cmd);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Combines the same two fields as equals, keeping equal states on equal hash codes.
            int hashCode = 217 + seq;
            return hashCode * 31 + cmd.hashCode();
        }

        @Override
        public String toString() {
            return "SwitchStatus [seq=" + seq + " cmd=" + cmd + "]";
        }
    }

    public enum SwitchCommand {
        RELEASE(0x00),
        SINGLE_CLICK(0x10),
        LONG_PRESS(0x20),
        LONG_PRESS_CONTINUE(0x30),
        DOUBLE_CLICK(0x40),
        NO_SWITCH(0xF0),
        ;

        private static final SwitchCommand[] VALUES = values();

        private final int code;

        private SwitchCommand(int code) {
            this.code = code;
        }

        private boolean matchesCode(int code) {
            return code == this.code;
        }

        /**
         * Any unmatched code falls back to NO_SWITCH rather than null.
         */
        public static SwitchCommand fromCode(int code) {
            SwitchCommand result = NO_SWITCH;
            for (SwitchCommand value : VALUES) {
                if (value.matchesCode(code)) {
                    result = value;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns null for NO_SWITCH, so callers must handle a missing event.
         */
        public ButtonEvent toSwitchEvent() {
            switch (this) {
                case DOUBLE_CLICK:
                    return ButtonEvent.DOUBLE_PRESS;
                case LONG_PRESS:
                    return ButtonEvent.LONG_PRESS;
                case LONG_PRESS_CONTINUE:
                    return ButtonEvent.LONG_PRESS_CONTINUE;
                case NO_SWITCH:
                    return null;
                case RELEASE:
                    return ButtonEvent.UP;
                case SINGLE_CLICK:
                    return ButtonEvent.PRESS;
                // Reached only if a constant is added to SwitchCommand without a case in this
                // switch.
                default:
                    Logger.logAssert(name());
                    return null;
            }
        }
    }

    private final SwitchState rightOne;

    private final SwitchState leftOne;

    private final SwitchState rightTwo;

    private final SwitchState leftTwo;

    /** get all data bytes for appropriate fields */
    public SwitchStatusPage(byte[] temp) {
        // The page stores the right-hand switches before the left at each level: R1, L1, R2, L2.
        rightOne = new SwitchState((int) MessageUtils.k(temp, 1, 1));
        leftOne = new SwitchState((int) MessageUtils.k(temp, 2, 1));
        rightTwo = new SwitchState((int) MessageUtils.k(temp, 3, 1));
        leftTwo = new SwitchState((int) MessageUtils.k(temp, 4, 1));
    }

    @Override
    public PageType getPageType() {
        return PageType.SWITCH_STATUS;
    }

    /**
     * A null switchId makes the switch statement throw NullPointerException.
     */
    public SwitchState getSwitch(SwitchSide switchId) {
        switch (switchId) {
            case LEFT_ONE:
                return leftOne;
            case LEFT_TWO:
                return leftTwo;
            case RIGHT_ONE:
                return rightOne;
            case RIGHT_TWO:
                return rightTwo;
        }

        // Reached only for a SwitchSide constant not handled above; the compiler needs an exit
        // after the switch.
        throw new AssertionError(switchId.name());
    }

    @Override
    public String toString() {
        return "ANTDataPageShimSwitchStatus [L1="
                + leftOne
                + " R1="
                + rightOne
                + " L2="
                + leftTwo
                + " R2="
                + rightTwo
                + "]";
    }
}
