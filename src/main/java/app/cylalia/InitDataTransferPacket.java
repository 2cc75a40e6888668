/*
 * Result of DTCP op code 3 (type 85) and the encoder for that request.
 */
package app.cylalia;

import device.battery.Checksum;

public class InitDataTransferPacket extends DtcpPacket {

    public InitDataTransferPacket(byte[] data, ResultCode resultCode) {
        super(85, resultCode);
    }

    /**
     * Seven bytes: op code 3, a 1, the payload length and the checksum each as low 16 bits low
     * byte first, then a 2; a 300-byte payload puts 0x2C, 0x01 in the length bytes.
     */
    public final static byte[] encodeInitDataTransfer(byte[] binaryData) {
        int checksum = Checksum.calculate(binaryData);

        return new byte[] {
                3,
                1,
                (byte) (binaryData.length & 0xff),
                (byte) ((binaryData.length >> 8) & 0xff),
                (byte) (checksum),
                (byte) (checksum >> 8),
                2
        };
    }

    @Override
    public String toString() {
        return "DTCPR_InitDataTransferPacket [getRspCode()=" + getStatus() + "]";
    }
}
