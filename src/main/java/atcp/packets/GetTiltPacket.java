/*
 * Holds a get-tilt response, whose value is read once and scaled down by 100.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class GetTiltPacket extends AtcpRequest {

    private final double tilt;

    protected GetTiltPacket(int opCode, Decoder decoder) {
        super(260, opCode);
        // Integer-to-double division, so a raw 305 becomes 3.05 and a raw -1 becomes -0.01.
        this.tilt = decoder.readShort() / 100d;
    }

    public static byte requestCode() {
        return (byte) OpCode.GET_TILT.getCode();
    }

    public double getTilt() {
        return tilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltPacket [" + tilt + "]";
    }
}
