/*
 * Decodes replies to the item upload commands and builds the request bytes for them. The
 * constructor gets the opcode and response code that ResponsePacket.decode has already consumed,
 * and reads only the opcode-specific tail. The static encoders produce the start (31), data chunk
 * (32) and finish (33) requests, and 35 and 36 are exposed as the query and commit opcodes.
 */
package upload;

import app.codec.BinaryEncoder;
import app.fitness.machine.UploadItem;

import com.ralrevio.common.codecs.Decoder;

import device.battery.Checksum;

import lombok.SneakyThrows;

public class ItemUploadResponsePacket extends ResponsePacket {
    /**
     * Fields that an opcode does not carry keep -1, except status, which keeps 0, and itemId,
     * which stays null.
     */
    private final int opCode, status, chunkIndex, length;
    private final Integer itemId;
    private final int auxiliaryOne, auxiliaryTwo;

    @SneakyThrows
    protected ItemUploadResponsePacket(int opCode, int responseCode, Decoder decoder) {
        super(DispatchPacket.ITEM_UPLOAD_RESPONSE, responseCode);
        this.opCode = opCode;

        Integer itemId = null;
        int auxiliaryOne = -1;
        int auxiliaryTwo = -1;
        int status = 0;
        int chunkIndex = -1;
        int length = -1;

        switch (opCode) {
            case 0:
            case 1:
            case 11:
            case 51:
            case 52:
                // Opcodes owned by other response classes are rejected. Unknown opcodes reach the
                // default case and read no bytes.
                throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid opCode " + opCode);
            // A commit reply is three single bytes: length, then two auxiliary values.
            case 36: {
                length = decoder.readUnsignedByte();
                auxiliaryOne = decoder.readUnsignedByte();
                auxiliaryTwo = decoder.readUnsignedByte();
                break;
            }
            case 35:
                itemId = decoder.readUnsignedShort();
                break;
            case 32:
                chunkIndex = decoder.readUnsignedByte();
                status = decoder.readUnsignedByte();
                break;
            // Start and finish replies both echo a two-byte item id followed by a one-byte status.
            case 31:
            case 33:
                itemId = decoder.readUnsignedShort();
                status = decoder.readUnsignedByte();
                break;
            default:
                break;
        }

        this.itemId = itemId;
        this.auxiliaryOne = auxiliaryOne;
        this.auxiliaryTwo = auxiliaryTwo;
        this.status = status;
        this.chunkIndex = chunkIndex;
        this.length = length;
    }

    public int getStatus() {
        return status;
    }

    public Integer getItemId() {
        return itemId;
    }

    /**
     * Start request: opcode 31, two-byte item type, two-byte value from getIntB and one byte from
     * getByte, 6 bytes in all.
     */
    public static byte[] encodeStart(UploadItem item) {
        BinaryEncoder encoder = new BinaryEncoder();
        encoder.writeUint8(31);
        encoder.writeUint16(item.getItemType());
        encoder.writeUint16(item.getIntB());
        encoder.writeUint8(item.getByte());
        return encoder.toByteArray();
    }

    /**
     * The length and Checksum.calculate both cover the full item bytes. The request is opcode 33
     * plus 2 + 4 + 2 bytes, 9 bytes in all.
     */
    public static byte[] encodeFinish(UploadItem item) {
        final long length = item.getBytes().length;
        final int crc16 = Checksum.calculate(item.getBytes());
        BinaryEncoder upload = new BinaryEncoder();
        upload.writeUint8(33);
        upload.writeUint16(item.getItemType());
        upload.writeUint32(length);
        upload.writeUint16(crc16);
        return upload.toByteArray();
    }

    /**
     * Each data chunk is opcode 32, a one-byte chunk counter and the raw slice. The counter comes
     * back in the reply as chunkIndex (case 32).
     */
    public static byte[] encodeData(int chunkCount, byte[] rawBytes) {
        BinaryEncoder upload = new BinaryEncoder();
        upload.writeUint8(32);
        upload.writeUint8(chunkCount);
        upload.writeBytes(rawBytes);
        return upload.toByteArray();
    }

    public int getOpCode() {
        return opCode;
    }

    public int getLength() {
        return length;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public static byte getQueryOpCode() {
        return 35;
    }

    public static byte getCommitOpCode() {
        return 36;
    }

    @Override
    public String toString() {
        return "GCUDCPR_ItemUploadPacket []";
    }

}
