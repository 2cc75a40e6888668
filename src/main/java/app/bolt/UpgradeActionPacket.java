/*
 * Decodes an upgrade action response with two fields: an unsigned action byte and a success flag.
 * The abstract base holds the action and its nested Rsp adds the flag; both constructors are
 * private, so decode is how packets get built. decode has no try block, so read errors propagate
 * to the caller.
 */
package app.bolt;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class UpgradeActionPacket extends CfgPacket {

    private static final TagLogger log = new TagLogger("BUpgradeActionPacket");

    public static class Rsp extends UpgradeActionPacket {

        private final boolean success;

        private Rsp(int action, boolean success) {
            super(action);
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Rsp [upgradeAction=" + getAction() + ", success="
                    + success + "]";
        }

    }

    public static Rsp decode(Decoder decoder) {
        int upgradeAction = decoder.readUnsignedByte();
        // Read with readBoolean rather than by comparing a status byte with zero.
        boolean success = decoder.readBoolean();
        return new Rsp(upgradeAction, success);
    }

    private final int action;

    private UpgradeActionPacket(int action) {
        // Every upgrade action packet shares this one type code, and the action byte tells them
        // apart.
        super(198);
        this.action = action;
    }

    public int getAction() {
        return action;
    }

}
