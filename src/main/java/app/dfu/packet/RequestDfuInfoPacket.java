/*
 * Holds the four bootloader info bytes of a DFU-info response and builds the one-byte request that
 * asks for it. The constructor reads data[0] to data[3] without checking the length and relies on
 * parse having verified four bytes.
 */
package app.dfu.packet;

public class RequestDfuInfoPacket extends Dfu4cpPacket {
    private final int mBootLoaderDeviceCfg;
    private final int mBootLoaderRevision;
    private final int mBootLoaderVendor;
    private final int mBootLoaderVersionNumber;

    public RequestDfuInfoPacket(byte[] data) {
        super(14);
        // Each byte is sign-extended into the int, so 0xFF is stored as -1.
        this.mBootLoaderVersionNumber = data[0];
        this.mBootLoaderVendor = data[1];
        this.mBootLoaderDeviceCfg = data[2];
        this.mBootLoaderRevision = data[3];
    }

    public static byte[] createRequest() {
        // The request consists only of the opcode byte, 48.
        byte[] req = new byte[1];
        req[0] = Dfu4cpOpCode.REQUEST_DFU_INFO.getCode();
        return req;
    }

    @Override
    public String toString() {
        return "DFU4CP_RequestDfuInfoPacket [mBootLoaderVersionNumber=" + this.mBootLoaderVersionNumber + " mBootLoaderVendor=" + this.mBootLoaderVendor + " mBootLoaderDeviceCfg=" + this.mBootLoaderDeviceCfg + " mBootLoaderRevision=" + this.mBootLoaderRevision + "]";
    }
}
