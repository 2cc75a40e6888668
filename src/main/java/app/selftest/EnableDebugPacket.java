/*
 * Enable-debug reply; the base class decodes only its response code from data[1].
 */
package app.selftest;

public class EnableDebugPacket extends FcprPacket {
    public EnableDebugPacket(byte[] data) {
        super(0x1D, data);
    }
    @Override
    public String toString() {
        return "FCPR_EnableDebugPacket [successfull()=" + this.isSuccessful() + "]";

    }
}
