/*
 * Holds a get-zero-tilt-offset response, whose offset is read once and scaled down by 100.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class GetZeroTiltOffsetPacket extends AtcpRequest {

    private final float zeroTiltOffset;

    protected GetZeroTiltOffsetPacket(int opCode, Decoder decoder) {
        super(310, opCode);
        // Dividing by 100f keeps float precision, so a raw 150 becomes 1.5f and a raw -7 becomes
        // -0.07f.
        this.zeroTiltOffset = decoder.readShort() / 100f;
    }

    public float getZeroTiltOffset() {
        return zeroTiltOffset;
    }

    @Override
    public String toString() {
        return "ATCPR_GetZeroTiltOffsetPacket [" + zeroTiltOffset + "]";
    }
}
