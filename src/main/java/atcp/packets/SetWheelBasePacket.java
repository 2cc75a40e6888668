/*
 * Holds a set-wheel-base response, whose wheel base is read with readUnsignedShort once the op
 * code and status bytes are consumed.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class SetWheelBasePacket extends AtcpRequest {

    private final int wheelBase;

    protected SetWheelBasePacket(int opCode, Decoder decoder) {
        super(257, opCode);
        wheelBase = decoder.readUnsignedShort();
    }

    public int getWheelBase() {
        return wheelBase;
    }

    @Override
    public String toString() {
        return "ATCPR_SetWheelBasePacket [" + wheelBase + "]";
    }
}
