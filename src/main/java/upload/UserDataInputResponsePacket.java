/*
 * Builds the user-data request as a queue of chunks and decodes its one-byte reply. encodeRequest
 * writes each non-null field in a fixed order (weight, activity level, sex, name) and sets a
 * header flag bit for each. It then computes a CRC over the joined data and slices that data into
 * pieces of at most 19 bytes, each prefixed with opcode 1 and a header byte.
 */
package upload;

import app.codec.BinaryEncoder;
import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import profile.Gender;
import collections.ArrayQueue;
import units.Weight;

import device.battery.Checksum;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class UserDataInputResponsePacket extends ResponsePacket {

    private static final TagLogger log = new TagLogger("GCUDCPR_UserDataInputPacket");

    private final int rspCode;

    public UserDataInputResponsePacket(int responseCode, Decoder decoder) {
        super(DispatchPacket.USER_DATA_INPUT_RESPONSE, responseCode);
        rspCode = decoder.readUnsignedByte();
    }

    public static ArrayQueue<byte[]> encodeRequest(final Weight currentUserWeight, final Integer currentUserActivityLevel, final Gender currentUserSex, String currentUserName) {
        final ArrayQueue<byte[]> chunks = new ArrayQueue<>();
        BinaryEncoder userData = new BinaryEncoder();
        int headerByte = 0x01;
        if (currentUserWeight != null) {
            headerByte |= 0x10;
            // Weight is sent in tenths of a kilogram as two bytes, so 72.5 kg becomes 725.
            userData.writeUint16((int) (currentUserWeight.getKilograms() * 10));
        }
        if (currentUserActivityLevel != null) {
            headerByte |= 0x20;
            userData.writeUint8((byte) currentUserActivityLevel.intValue());
        }
        if (currentUserSex != null) {
            headerByte |= 0x40;
            userData.writeUint8((byte) currentUserSex.getCode());
        }
        if (currentUserName != null) {
            byte[] nameBytes = null;
            try {
                nameBytes = currentUserName.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error("encodeRequest UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
            }
            // If the UTF-8 conversion fails, the name and its 0x80 flag are both left out.
            if (nameBytes != null) {
                headerByte |= 0x80;
                userData.writeBytes(nameBytes);
            }
        }
        final int packetLength = 19;

        final byte[] userDataBytes = userData.toByteArray();
        final int crc16 = Checksum.calculate(userDataBytes);

        int headerByteVar = headerByte;
        int position = 0;
        // If every argument is null the data is empty, the loop never runs and an empty queue is
        // returned.
        while (position < userDataBytes.length) {
            BinaryEncoder encoder = new BinaryEncoder();
            final int length = Math.min(userDataBytes.length - position, packetLength);

            // The CRC flags and the two CRC bytes are added only when the piece is at most 17
            // bytes. Example: 30 data bytes give a 19-byte first chunk without CRC and an 11-byte
            // second chunk with it. A single chunk of 18 or 19 bytes carries no CRC at all.
            if (packetLength - length >= 2) {
                // Add CRC16
                headerByteVar |= 0x02 | 0x04;
            }
            encoder.writeUint8(1);
            encoder.writeUint8(headerByteVar & 0xFF);
            if ((headerByteVar & 0x04) > 0) {
                encoder.writeUint16(crc16);
            }
            final byte[] userDataPart = Arrays.copyOfRange(userDataBytes, position, position + length);
            encoder.writeBytes(userDataPart);
            chunks.add(encoder.toByteArray());
            position += length;
            if (position < userDataBytes.length) {
                // following chunks carry only the 'more chunk' flag
                headerByteVar = 0x80;
            }
        }
        return chunks;
    }

    /**
     * Reads a second code byte after the shared opcode and response-code pair.
     */
    public int getRspCode2() {
        return rspCode;
    }

    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getResponseCode() + "]";
    }

}
