/*
 * Decodes the payload of upload-processing events. The constructor receives the event code already
 * read by UploadEventPacket.decode and reads zero, one or two more unsigned bytes, depending on
 * that code. Fields that an event does not carry keep sentinel values: -1 for item id, status and
 * progress, and 0 for errorCode.
 */
package upload;

import com.ralrevio.common.codecs.Decoder;

import lombok.SneakyThrows;

/**
 * Packet used to pass info regarding upload processing on the peripheral
 */
public class ItemUploadEventPacket extends UploadEventPacket {
    private final int opCode;
    private final int errorCode, itemId, status;
    private final int progress;

    @SneakyThrows
    public ItemUploadEventPacket(Decoder decoder, int eventCode) {
        super(DispatchPacket.ITEM_UPLOAD_EVENT);
        opCode = eventCode;

        int errorCode = 0;
        int itemId = -1;
        int status = -1;
        int progress = -1;

        // Codes that belong to other event packets are rejected. A code outside every case reads
        // nothing and leaves all fields at their defaults.
        switch (eventCode) {
            case EventCodeNames.NONE:
            case EventCodeNames.USER_INFO_IN_EFFECT_EVENT:
            case EventCodeNames.UPLOAD_ISSUE_FETCHED:
            case EventCodeNames.UPLOAD_ISSUE_FETCHING_COMPLETE:
                throw new PacketDecodingError("GCUDCPE_ItemUploadPacket unexpected opCode " + eventCode);
            case EventCodeNames.UPLOAD_ERROR:
                errorCode = decoder.readUnsignedByte();
                break;
            case EventCodeNames.UPLOAD_PROCESSING_FINISHED:
                // A finished event carries the item id, then the status, one byte each, in that
                // order.
                itemId = decoder.readUnsignedByte();
                status = decoder.readUnsignedByte();
                break;
            case EventCodeNames.UPLOAD_ITEM_PROCESSING_PROGRESS:
                progress = decoder.readUnsignedByte();
                break;
        }

        this.errorCode = errorCode;
        this.itemId = itemId;
        this.status = status;
        this.progress = progress;
    }

    public int getOpCode() {
        return opCode;
    }

    @Override
    public String toString() {
        return "GCUDCPE_ItemUploadPacket []";
    }

    public int getProgress() {
        return progress;
    }
}
