/*
 * Decodes a single unsigned byte into a reset packet whose id toString renders through
 * ResultCodes. decode has no try block, so a read failure propagates to the caller instead of
 * becoming null.
 */
package app.bolt;

import blob.ResultCodes;
import com.ralrevio.common.codecs.Decoder;

/**
 * Display config reset packet.
 */
public class DisplayCfgResetPacket extends CfgPacket {

    private final int resetId;

    protected DisplayCfgResetPacket(int resetId) {
        super(188);
        this.resetId = resetId;
    }

    public static DisplayCfgResetPacket decode(Decoder decoder) {
        // Unsigned, so the id ranges from 0 to 255.
        int resetId = decoder.readUnsignedByte();
        return new DisplayCfgResetPacket(resetId);
    }

    /**
     * @see ResultCodes
     */
    public int getResetId() {
        return resetId;
    }

    @Override
    public String toString() {
        return "BDisplayCfgResetPacket [" + ResultCodes.toString(resetId) + "]";
    }

}
