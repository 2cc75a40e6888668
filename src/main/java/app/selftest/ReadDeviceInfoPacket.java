/*
 * Decodes a read-device-info reply and builds its request. On success the constructor copies fixed
 * offsets: product ID at 2–3, vendor at 4, hardware version at 5, model number at 6–7,
 * capabilities at 8–9, bootloader version at 10–13, and an optional byte at 14. On failure every
 * field is zero. InitDataTransferPacket.buildInitTransferRequest reads the product, vendor,
 * hardware, model and capability getters to extend its request.
 */
package app.selftest;

import java.util.Arrays;

public class ReadDeviceInfoPacket extends FcprPacket {

    /**
     * The arrays are allocated at declaration, so the constructor fills them element by element
     * while the references stay final.
     */
    private final byte[] productId = new byte[2];
    private final byte vendorId;
    private final byte hardwareVersion;
    private final byte[] modelNumber = new byte[2];
    private final byte[] deviceCapabilities = new byte[2];
    private final byte[] bootloaderVersion = new byte[4];
    private final byte wahooBluePlatform;

    public ReadDeviceInfoPacket(byte[] data) {
        super(0x22, data);
        // A successful reply must hold at least 14 bytes, or these reads throw
        // ArrayIndexOutOfBoundsException.
        if(isSuccessful()){
            this.productId[0] = data[2];
            this.productId[1] = data[3];

            this.vendorId = data[4];

            this.hardwareVersion = data[5];

            this.modelNumber[0] = data[6];
            this.modelNumber[1] = data[7];

            this.deviceCapabilities[0] = data[8];
            this.deviceCapabilities[1] = data[9];

            this.bootloaderVersion[0] = data[10];
            this.bootloaderVersion[1] = data[11];
            this.bootloaderVersion[2] = data[12];
            this.bootloaderVersion[3] = data[13];

            // The byte at index 14 is optional. A 14-byte successful reply gets the default 0x02,
            // while a failed reply gets 0.
            if(data.length > 14){
                this.wahooBluePlatform = data[14];
            } else {
                this.wahooBluePlatform = 0x02;
            }
        } else {

            this.productId[0] = 0;
            this.productId[1] = 0;

            this.vendorId = 0;

            this.hardwareVersion = 0;

            this.modelNumber[0] = 0;
            this.modelNumber[1] = 0;

            this.deviceCapabilities[0] = 0;
            this.deviceCapabilities[1] = 0;

            this.bootloaderVersion[0] = 0;
            this.bootloaderVersion[1] = 0;
            this.bootloaderVersion[2] = 0;
            this.bootloaderVersion[3] = 0;

            this.wahooBluePlatform = 0;
        }
    }

    /**
     * The Read Device Info request.
     */
    public static byte[] getRequest() {
        final byte[] request = new byte[3];

        int index = 0;
        // Write OPCODE
        request[index++] = (byte) 0x20;
        // After opcode 0x20 come two fixed bytes, giving a three-byte request.
        request[index++] = (byte)0xEE;
        request[index++] = (byte)0xFC;

        return request;
    }

    /**
     * @return the deviceCapability
     */
    public byte getDeviceCapability(int index) {
        // index must be 0 or 1, as in the other two-byte getters; anything else throws
        // ArrayIndexOutOfBoundsException.
        return deviceCapabilities[index];
    }

    /**
     * @return the hardwareVersion
     */
    public byte getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * @return the modelNumber
     */
    public byte getModelNumber(int index) {
        return modelNumber[index];
    }

    /**
     * @return the productId
     */
    public byte getProductId(int index) {
        return productId[index];
    }

    /**
     * @return the vendorId
     */
    public byte getVendorId() {
        return vendorId;
    }

    public byte getWahooBluePlatform() {
        return wahooBluePlatform;
    }

    @Override
    public String toString() {
        // bootloaderVersion has no getter, and within this class it is read only here.
        return "FCPR_ReadDeviceInfoPacket [productId=" + Arrays.toString(this.productId) + ", vendorId=" + this.vendorId
                + ", hardwareVersion=" + this.hardwareVersion + ", modelNumber=" + Arrays.toString(this.modelNumber)
                + ", deviceCapabilities=" + Arrays.toString(this.deviceCapabilities) + ", bootloaderVersion="
                + Arrays.toString(this.bootloaderVersion) + ", wahooBluePlatform=" + this.wahooBluePlatform + ", successfull()=" + this.isSuccessful() + "]";
    }
}
