package txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to op 0x3D. Carries only the response code, with no payload read.
 */
public class GetSessionPacket extends TxcpResponsePacket {

    public GetSessionPacket(ResponseCode2 rspCode, Decoder decoder) {
        // 0x80 is this response's packet type. The op it answers is 0x3D.
        super(0x80, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_GetSessionPacket [" + "getRspCode()=" + getResponseCode() + "]";
    }

}
