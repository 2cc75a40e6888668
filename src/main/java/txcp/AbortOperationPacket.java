/*
 * Response to the abort request that carries only its response code. getCode returns 0xFC, the
 * request code under which TxcpResponsePacket.decodeResponse builds this class.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class AbortOperationPacket extends TxcpResponsePacket {

    protected AbortOperationPacket(ResponseCode2 rspCode, Decoder decoder) {
        super(0x75, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_AbortOperationPacket [" + "getRspCode()=" + getResponseCode() + "]";
    }

    public static byte getCode() {
        return (byte) 0xFC;
    }
}
