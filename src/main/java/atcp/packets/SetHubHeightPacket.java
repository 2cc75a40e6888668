/*
 * Holds a set-hub-height response, whose hub height is read with readUnsignedShort once the op
 * code and status bytes are consumed.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class SetHubHeightPacket extends AtcpRequest {

    private final int hubHeight;

    protected SetHubHeightPacket(int opCode, Decoder decoder) {
        super(255, opCode);
        this.hubHeight = decoder.readUnsignedShort();
    }

    public int getHubHeight() {
        return hubHeight;
    }

    @Override
    public String toString() {
        return "ATCPR_SetHubHeightPacket [" + hubHeight + "]";
    }
}
