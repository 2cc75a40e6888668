/*
 * Enable-JTAG reply; the base class decodes only its response code from data[1].
 */
package app.selftest;

public class EnableJtagPacket extends FcprPacket {

    public EnableJtagPacket(byte[] data) {
        super(0x1E, data);
    }

    @Override
    public String toString() {
        return "FCPR_EnableJTAGPacket [successfull()=" + this.isSuccessful() + "]";
    }
}
