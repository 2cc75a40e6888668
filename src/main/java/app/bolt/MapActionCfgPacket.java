/*
 * Decodes map action responses: an action code, an unsigned 32-bit time and a value that depends
 * on the action. The abstract base holds the action and the time, and its nested Rsp adds the
 * decoded value. Actions 0 to 4 and 6 carry a boolean and action 5 carries an unsigned short; any
 * other code is logged and rejected with null, as is any read error.
 */
package app.bolt;

import app.logging.TagLogger;
import cfg.MapActionType;
import com.ralrevio.common.codecs.Decoder;

public abstract class MapActionCfgPacket extends CfgPacket {

    private static final TagLogger log = new TagLogger("BMapActionCfgPacket");

    private long time;

    private final int action;

    public static class Rsp extends MapActionCfgPacket {

        private final Object value;

        /**
         * Private, so Rsp instances come only from decode.
         */
        private Rsp(int action, long time, Object value) {
            super(action, time);
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Renders the action through MapActionType rather than as a raw number.
            return "BMapActionCfgPacket.Rsp [" + MapActionType.toString(getAction()) + " "
                    + getTime() + " " + value + "]";
        }

    }

    protected MapActionCfgPacket(int action, long time) {
        super(212);
        this.action = action;
        this.time = time;
    }

    public static Rsp decode(Decoder decoder) {
        try {
            int action = decoder.readUnsignedByte();
            // Kept in a long, because the unsigned 32-bit range exceeds int.
            long time = decoder.readUnsignedInt();
            Object value = null;

            // Codes outside these cases leave the value null; action 7, for example, matches no
            // case.
            switch (action) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    value = decoder.readBoolean();
                    break;

                case 5:
                    value = decoder.readUnsignedShort();
                    break;
            }

            // A null can only mean an unmatched action, since each matched case either assigns a
            // boxed value or throws.
            if (value == null) {
                log.error("decodeRsp unknown action", action);
                return null;
            }

            return new Rsp(action, time, value);

        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public int getAction() {
        return action;
    }

    public long getTime() {
        return time;
    }

}
