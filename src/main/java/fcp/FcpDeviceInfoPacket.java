/*
 * Decodes a device-info reply payload into fixed fields by byte position, for logging through
 * toString. The payload is the bytes after the op code: offsets 0 to 11 are always read, and
 * offset 12 is read only when present.
 */
package fcp;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class FcpDeviceInfoPacket extends ProtocolPacket {

    private final byte[] productId = new byte[2];

    private final byte vendorId;

    private final byte hardwareVersion;

    private final byte[] modelNumber = new byte[2];

    private final byte[] deviceCapabilities = new byte[2];

    private final byte[] bootloaderVersion = new byte[4];

    private final byte wahooBluePlatform;

    /**
     * Needs at least 12 bytes, which decode checks before calling; a shorter array throws
     * ArrayIndexOutOfBoundsException here.
     */
    public FcpDeviceInfoPacket(@NonNull byte[] data) {
        super(24);
        productId[0] = data[0];
        productId[1] = data[1];
        vendorId = data[2];
        hardwareVersion = data[3];
        modelNumber[0] = data[4];
        modelNumber[1] = data[5];
        deviceCapabilities[0] = data[6];
        deviceCapabilities[1] = data[7];
        bootloaderVersion[0] = data[8];
        bootloaderVersion[1] = data[9];
        bootloaderVersion[2] = data[10];
        bootloaderVersion[3] = data[11];
        if (data.length > 12) {
            wahooBluePlatform = data[12];
        }
        else {
            // Used when the payload is exactly 12 bytes long.
            wahooBluePlatform = 2;
        }
    }

    @Override
    public String toString() {
        // Bytes print as signed values, so a raw 0xFF shows as -1.
        return "FCP_ReadDeviceInfoPacket [productId=" + Arrays.toString(productId) + ", vendorId=" + vendorId
                + ", hardwareVersion=" + hardwareVersion + ", modelNumber=" + Arrays.toString(modelNumber)
                + ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) + ", bootloaderVersion="
                + Arrays.toString(bootloaderVersion) + ", wahooBluePlatform=" + wahooBluePlatform + "]";
    }

}
