/*
 * Self-test reply, whose only result is the base response code, plus a builder for the self-test
 * request.
 */
package app.selftest;

import app.codec.BinaryEncoder;

public class SelfTestCommandPacket extends FcprPacket {

    public SelfTestCommandPacket(byte[] data) {
        super(0x23, data);
    }

    public static byte[] buildRequest(long deviceid, long nounce) {
        final BinaryEncoder encoder = new BinaryEncoder();

        // The request layout is opcode 0x30, a byte 7, a fixed 32-bit constant, the device ID, the
        // nounce value, then a trailing zero byte.
        encoder.writeUint8(0x30);
        encoder.writeUint8(7);
        encoder.writeUint32(0xD10B615EL);
        encoder.writeUint32(deviceid);
        encoder.writeUint32(nounce);
        encoder.writeUint8(0);

        return encoder.toByteArray();
    }

    @Override
    public String toString() {
        return "FCPR_SelfTestCommandPacket [successful()=" + isSuccessful() + "]";
    }
}
