/*
 * Holds a get-wheel-base response, whose wheel base is read with readUnsignedShort right after the
 * status byte.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class GetWheelBasePacket extends AtcpRequest {

    private final int wheelBase;

    protected GetWheelBasePacket(int opCode, Decoder decoder) {
        super(256, opCode);
        wheelBase = decoder.readUnsignedShort();
    }

    /**
     * Narrows the GET_WHEEL_BASE op code to a byte, so only its low eight bits survive the cast.
     */
    public static byte requestCode() {
        return (byte) OpCode.GET_WHEEL_BASE.getCode();
    }

    public int getWheelBase() {
        return wheelBase;
    }

    @Override
    public String toString() {
        return "ATCPR_GetWheelBasePacket [" + wheelBase + "]";
    }
}
