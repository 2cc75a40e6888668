/*
 * Decodes the init-data-transfer reply and builds its request. The constructor reads an encryption
 * flag from data[2] and a bootloader command version from data[3] when they are present. Each
 * value is paired with a Known flag, so callers can tell a decoded value from a default.
 * buildInitTransferRequest writes opcode 0x03, the device ID and the encryption byte, and appends
 * eight bytes when it is given a successful ReadDeviceInfoPacket.
 */
package app.selftest;

import app.logging.TagLogger;
import java.util.Arrays;

public class InitDataTransferPacket extends FcprPacket {
    private static final TagLogger log8 = new TagLogger("FCPR_InitDataTansferPacket");

    private final boolean supportsEncryption;
    private final boolean supportsEncryptionKnown;
    private final byte bootloaderCommandVersion;
    private final boolean bootloaderCommandVersionKnown;

    public InitDataTransferPacket(byte[] data) {
        super(0x21, data);
        // This is read whatever the response code. A reply of two bytes or fewer logs an error and
        // defaults to true, with supportsEncryptionKnown set to false.
        if(data.length > 2){
            // Any positive byte counts as true. Values from 0x80 to 0xFF are negative as Java
            // bytes, so they count as false.
            supportsEncryption = (data[2] > 0);
            supportsEncryptionKnown = true;
        } else {
            log8.error("construct failed to decode supportsEncryption");
            this.supportsEncryption = true;
            this.supportsEncryptionKnown = false;
        }

        // A reply of exactly three bytes yields version 0, with bootloaderCommandVersionKnown set
        // to false.
        if(data.length > 3){
            bootloaderCommandVersion = data[3];
            bootloaderCommandVersionKnown = true;
        } else {
            log8.error("construct failed to decode bootloaderCommandVersion");
            bootloaderCommandVersion = 0;
            bootloaderCommandVersionKnown = false;
        }
    }

    public static byte[] buildInitTransferRequest(long deviceId, byte encryptionSupport, ReadDeviceInfoPacket deviceInfo) {
        // The buffer is sized for the longest form. bufferSize tracks how much is used: 6 bytes
        // without device info and 14 with it.
        final byte[] buffer = new byte[20];
        int bufferSize = 6;

        // Write OPCODE
        buffer[0] = 0x3;
        // Write Device ID
        buffer[1] = (byte) deviceId;
        // The device ID is written little-endian in four bytes. For 0x12345678 the bytes are 78 56
        // 34 12, and bits above 32 are dropped.
        buffer[2] = (byte) (deviceId >> 8);
        buffer[3] = (byte) (deviceId >> 16);
        buffer[4] = (byte) (deviceId >> 24);
        // Write encryption support
        buffer[5] = encryptionSupport;

        // Append the device info when it was read successfully
        if (deviceInfo != null && deviceInfo.isSuccessful()) {
            log8.info("sendInitTransferRequest add device info", deviceInfo);
            // Product ID, vendor, hardware version, model number and capabilities fill bytes 6 to
            // 13 in that order. A null or failed info leaves the request at six bytes.
            buffer[6] = deviceInfo.getProductId(0);
            buffer[7] = deviceInfo.getProductId(1);
            buffer[8] = deviceInfo.getVendorId();
            buffer[9] = deviceInfo.getHardwareVersion();
            buffer[10] = deviceInfo.getModelNumber(0);
            buffer[11] = deviceInfo.getModelNumber(1);
            buffer[12] = deviceInfo.getDeviceCapability(0);
            buffer[13] = deviceInfo.getDeviceCapability(1);
            bufferSize = 14;
        }

        // This trims the 20-byte buffer to the used length, so bytes 14 to 19 are never returned.
        return Arrays.copyOfRange(buffer, 0, bufferSize);
    }

    public byte getBootloaderCommandVersion() {
        return bootloaderCommandVersion;
    }

    public boolean isBootloaderCommandVersionKnown() {
        return bootloaderCommandVersionKnown;
    }

    public boolean isSupportsEncryption() {
        return supportsEncryption;
    }

    public boolean isSupportsEncryptionKnown() {
        return supportsEncryptionKnown;
    }

    @Override
    public String toString() {
        return "FCPR_InitDataTansferPacket [supportsEncryption=" + this.supportsEncryption
                + ", supportsEncryptionKnown=" + this.supportsEncryptionKnown + ", bootloaderCommandVersionKnown=" + this.bootloaderCommandVersionKnown
                + ", bootloaderCommandVersion=" + this.bootloaderCommandVersion + ", getRspCode()=" + this.getResponseCode()
                + "]";
    }
}
