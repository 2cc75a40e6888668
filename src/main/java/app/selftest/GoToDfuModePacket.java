/*
 * Go-to-DFU-mode reply; the base class decodes only its response code from data[1].
 */
package app.selftest;

public class GoToDfuModePacket extends FcprPacket {

    public GoToDfuModePacket(byte[] data) {
        super(0x20, data);
    }

    @Override
    public String toString() {
        return "FCPR_GoToDfuModePacket [successfull()=" + this.isSuccessful() + "]";
    }
}
