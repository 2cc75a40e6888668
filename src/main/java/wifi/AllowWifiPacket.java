/*
 * Decodes a one-boolean payload into an immutable packet that reports whether the flag is set;
 * decoding failures are logged and turned into a null result instead of being thrown.
 */
package wifi;

import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public class AllowWifiPacket extends WifiPacket {

    private final static TagLogger LOG = new TagLogger("BAllowWifiPacket");

    private final boolean allowed;

    /**
     * Reads exactly one boolean from the decoder's current position; any exception yields null, so
     * callers must null-check the result.
     */
    public static AllowWifiPacket decode(Decoder decoder) {
        try {
            boolean allow = decoder.readBoolean();
            return new AllowWifiPacket(allow);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    private AllowWifiPacket(boolean allowed) {
        super(155);
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public String toString() {
        return "BAllowWifiPacket [allowed=" + allowed + "]";
    }

}
