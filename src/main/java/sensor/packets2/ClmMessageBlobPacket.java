package sensor.packets2;

import com.ralrevio.common.codecs.Decoder;

import app.logging.Logger;
import blob.BlobCodec;
import blob.SequencedPacket;

/**
 * A packet carrying a sequenced CLM message blob.
 */
public class ClmMessageBlobPacket extends WsdPacket implements SequencedPacket {

    /**
     * Every SequencedPacket method below delegates to this decoded blob.
     */
    private final SequencedPacket blob;

    private ClmMessageBlobPacket(SequencedPacket blob) {
        super(318);
        this.blob = blob;
    }

    /**
     * Create a packet from raw bytes as they are sent from the device
     *
     * @return null if the data cannot be decoded into a valid packet
     */
    public static ClmMessageBlobPacket decode(Decoder decoder, boolean isEncryptedData) {
        // Op code 5 passes true for encrypted data and op code 4 passes false; a null blob makes
        // this method return null.
        SequencedPacket blob = BlobCodec.decodeBlobPacket(decoder, true, isEncryptedData);
        if (blob == null) {
            Logger.logFailure("WSD_ClmMessageBlobPacket", "create decodePacketFromRaw FAILED");
            return null;
        }

        return new ClmMessageBlobPacket(blob);
    }

    @Override
    public Integer getId() {
        return blob.getId();
    }

    @Override
    public byte[] getData() {
        return blob.getData();
    }

    @Override
    public boolean isLast() {
        return blob.isLast();
    }

    @Override
    public int getSeq() {
        return blob.getSeq();
    }

    @Override
    public String toString() {
        return "WSD_ClmMessageBlobPacket [" + blob + "]";
    }

}
