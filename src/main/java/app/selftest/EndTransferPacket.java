/*
 * End-of-transfer reply; toString reports the decoded response code rather than a success flag.
 */
package app.selftest;

public class EndTransferPacket extends FcprPacket {

    public EndTransferPacket(byte[] data) {
        super(0x1F, data);
    }

    @Override
    public String toString() {
        return "FCPR_EndTransferPacket [getRspCode()=" + this.getResponseCode() + "]";
    }
}
