/*
 * Holds a get-target-tilt response, reading one value from the decoder and scaling it down by 100.
 */
package atcp.packets;

import com.ralrevio.common.codecs.Decoder;

public class GetTargetTiltPacket extends AtcpRequest {

    private final double targetTilt;

    protected GetTargetTiltPacket(int opCode, Decoder decoder) {
        super(258, opCode);
        // Dividing by 100d yields a double, so a raw 1234 becomes 12.34 and a raw -250 becomes
        // -2.5.
        this.targetTilt = decoder.readShort() / 100d;
    }

    public static byte requestCode() {
        return (byte) OpCode.GET_TARGET_TILT.getCode();
    }

    public double getTargetTilt() {
        return targetTilt;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTargetTiltPacket [" + targetTilt + "]";
    }
}
