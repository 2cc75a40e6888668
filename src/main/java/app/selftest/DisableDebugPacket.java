/*
 * Disable-debug reply; the base class decodes only its response code from data[1].
 */
package app.selftest;

public class DisableDebugPacket extends FcprPacket {

    public DisableDebugPacket(byte[] data) {
        super(0x1B, data);
    }

    @Override
    public String toString() {
        return "FCPR_DisableDebugPacket [successfull()=" + this.isSuccessful() + "]";
    }
}
