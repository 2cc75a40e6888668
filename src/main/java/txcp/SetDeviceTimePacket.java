package txcp;

import app.codec.BinaryEncoder;
import com.ralrevio.common.codecs.Decoder;
import units.TimeInstant;

/**
 * Response to op 0x02. Carries only the response code, with no payload read.
 */
public class SetDeviceTimePacket extends TxcpResponsePacket {

    public SetDeviceTimePacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x86, rspCode);
    }

    /**
     * Five bytes: the op code 0x02, then the UTC time in seconds as four bytes, low byte first.
     * The op code must match the 0x02 dispatch case.
     */
    public static byte[] encodeRequest(TimeInstant deviceTimeUtc) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(0x02);
        // Four bytes, low byte first. For example, 0x12345678 is sent as 78 56 34 12.
        encoder.writeUint32((long) deviceTimeUtc.getSeconds());
        return encoder.toByteArray();
    }

    @Override
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [" + "getRspCode()=" + getResponseCode() + "]";
    }
}
