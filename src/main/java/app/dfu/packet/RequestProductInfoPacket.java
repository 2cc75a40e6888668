/*
 * Decodes a product-info response into a product id, a hardware version, and optional firmware and
 * capability fields, and builds the one-byte request for it. parse guarantees at least three
 * bytes. The firmware fields are read only when eight or more bytes arrive.
 */
package app.dfu.packet;

public class RequestProductInfoPacket extends Dfu4cpPacket {
    private final int mDeviceCapabilities;
    private final int mFirmwareBuild;
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;
    private final int mHardwareVersion;
    private final int mProductId;

    public RequestProductInfoPacket(byte[] data) {
        super(15);
        // 16-bit little-endian fields, read as unsigned
        this.mProductId = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
        // Unlike the 16-bit fields, this single byte is sign-extended, so 0x80 becomes -128.
        this.mHardwareVersion = data[2];
        // Payloads of 3 to 7 bytes take the defaults below; the early return ensures each final
        // field is assigned exactly once.
        if (data.length >= 8) {
            this.mFirmwareMajor = data[3];
            this.mFirmwareMinor = data[4];
            this.mFirmwareBuild = data[5];
            // Example: data[6]=0x01 and data[7]=0x02 give 0x0201, which is 513.
            this.mDeviceCapabilities = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
            return;
        }
        this.mFirmwareBuild = 0;
        this.mFirmwareMinor = 0;
        this.mFirmwareMajor = 0;
        // A short payload leaves all 16 capability bits set (0xFFFF).
        this.mDeviceCapabilities = 65535;
    }

    public static byte[] createRequest() {
        byte[] req = new byte[1];
        req[0] = Dfu4cpOpCode.REQUEST_PRODUCT_INFO.getCode();
        return req;
    }

    public int getHardwareVersion() {
        return this.mHardwareVersion;
    }

    public int getProductId() {
        return this.mProductId;
    }

    @Override
    public String toString() {
        return "DFU4CP_RequestProductInfoPacket [mProductId=" + this.mProductId + " mHardwareVersion=" + this.mHardwareVersion + " mFirmwareMajor=" + this.mFirmwareMajor + " mFirmwareMinor=" + this.mFirmwareMinor + " mFirmwareBuild=" + this.mFirmwareBuild + " mDeviceCapabilities=" + this.mDeviceCapabilities + "]";
    }
}
