/*
 * Disable-JTAG reply; the base class decodes only its response code from data[1].
 */
package app.selftest;

public class DisableJtagPacket extends FcprPacket {
    public DisableJtagPacket(byte[] data) {
        super(0x1C, data);
    }

    @Override
    public String toString() {
        return "FCPR_DisableJTAGPacket [successfull()=" + this.isSuccessful() + "]";

    }
}
