/*
 * Result of DTCP op code 7, stored as type 86.
 */
package app.cylalia;

public class EndTransferPacket extends DtcpPacket {

    public EndTransferPacket(byte[] data, ResultCode resultCode) {
        super(86, resultCode);
    }

    @Override
    public String toString() {
        return "DTCPR_EndTransferPacket [getRspCode()=" + getStatus() + "]";
    }
    /**
     * Op code 7, then the low 16 bits of keep_pending, low byte first: 258 gives {7, 2, 1}.
     */
    public final static byte[] encodeEndTransfer(int keep_pending) {
        return new byte[] {
                7,
                (byte) keep_pending, (byte) (keep_pending >> 8)};
    }
}
