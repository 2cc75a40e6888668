/*
 * Decodes the opcode-11 reply: a two-byte vendor id followed by a bitmap of supported workout ids,
 * where bit b of byte i means id i * 8 + b.
 */
package upload;

import com.ralrevio.common.codecs.Decoder;

import java.util.ArrayList;
import java.util.List;

public class SupportedWorkoutsResponsePacket extends ResponsePacket {

    private final int vendor;
    private final byte nextFormatByte;
    private final byte[] formatBytes;

    protected SupportedWorkoutsResponsePacket(int responseCode, Decoder decoder) {
        super(DispatchPacket.ERROR_RESPONSE, responseCode);
        vendor = decoder.readUnsignedShort();
        nextFormatByte = (byte)decoder.readUnsignedByte();
        // Steps back one position so the bitmap starts at nextFormatByte itself, which makes it
        // bitmap byte 0. Fifteen bytes are taken from there.
        formatBytes = decoder.getBytesRange(decoder.getPosition() - 1, 15);
    }

    public byte getNextFormatByte() {
        return nextFormatByte;
    }

    public List<Integer> getSupportedWorkouts() {
        final List<Integer> supportedWorkouts = new ArrayList<>();
        // Walks the 15 bitmap bytes of 8 bits each; bytes missing from the response read as 0.
        for (Integer bytes = 0; bytes < 15; bytes++) {
            byte nextFormatByte = formatBytes[bytes];
            for (Integer bit = 0; bit < 8; bit++) {
                // Example: if byte 1 is 0x05, bits 0 and 2 are set, which adds ids 8 and 10.
                if (((nextFormatByte >> bit) & 1) ==1)
                    supportedWorkouts.add((bytes * 8) + bit);
            }
        }
        return supportedWorkouts;
    }

    public int getVendor() {
        return vendor;
    }

    public static byte getRequestOpCode() {
        return 11;
    }



    @Override
    public String toString() {
        return "GCUDCPR_RequestSupportedWorkoutPacket [vendor=" + vendor + ", nextFormatByte=" + nextFormatByte + "]";
    }

}
