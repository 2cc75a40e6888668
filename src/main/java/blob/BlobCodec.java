package blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.BinaryEncoder;
import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import collections.ArrayQueue;

/** Encoding/Decoding of {@link BlobData}. */
public abstract class BlobCodec {

    private static final TagLogger log = new TagLogger("BlobUtils");

    /**
     * Creates a single blob {@link DecodedBlob} from multiple {@link SequencedPacket}s.
     *
     * <p>Returns null if there are no packets, if their ids differ or if they are not in
     * sequence.
     */
    @Nullable
    public static BlobData decodeBlob(ArrayQueue<? extends SequencedPacket> packets) {
        try {
            BinaryEncoder encoder = new BinaryEncoder();

            // An empty queue is expected to give null here rather than throw.
            SequencedPacket firstPacket = packets.getFirst();
            if (firstPacket == null) {
                log.error("decodeBlobFromPackets blobPackets empty");
                return null;
            }

            Integer id = firstPacket.getId();
            // The run starts from the first packet's own sequence, not from 0.
            int expseq = firstPacket.getSeq();

            for (SequencedPacket packet : packets) {
                boolean sameId = false;
                Integer packetId = packet.getId();
                // Two null ids count as equal; one null and one not makes the blob invalid.
                if (packetId == null && id == null) sameId = true;
                else if (packetId == null || id == null) sameId = false;
                else sameId = packetId.equals(id);

                if (!sameId) {
                    log.error("decodeBlob different ids", packetId, id);
                    return null;
                }

                int packetSeq = packet.getSeq();

                if (packetSeq != expseq) {
                    log.error(
                            "decodeBlob out-of-sequence expSeq=", expseq, "actSeq=", packetSeq);
                    return null;
                }
                // Wraps like the assembler: a run 254, 255, 0, 1 is in sequence.
                expseq = (expseq + 1) & 0xFF;

                // Payloads are joined in queue order with no separators or headers.
                encoder.writeBytes(packet.getData());
            }

            return new DecodedBlob(id, encoder.toByteArray());

        } catch (Exception e) {
            log.error("decodeBlob Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes a single {@link BlobPacket}.
     *
     * @param hasId if true, first byte of the data is an id
     */
    @Nullable
    public static BlobPacket decodeBlobPacket(Decoder decoder, boolean hasId, boolean last) {
        try {
            Integer id = null;

            if (hasId) {
                // The id takes the first byte, so the sequence byte comes second only when hasId
                // is true.
                id = decoder.readUnsignedByte();
            }

            int seq = decoder.readUnsignedByte();

            // Everything after the header is payload; it may be empty.
            byte[] data = decoder.readRemainingBytes();

            return new BlobPacket(id, seq, last, data);

        } catch (Exception e) {
            log.error("decodeBlobPacket Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates an Array of data packets (to form a blob).
     *
     * @param blob the blob bytes
     * @param id the data id, written after the first byte when not null
     * @param startseq first sequence #
     * @param packetid1 first byte of every packet but the last
     * @param packetid2 first byte of the last packet
     * @param maxpdu maximum packet size, header included
     * @return empty array on error
     */
    @NonNull
    public static ArrayQueue<byte[]> encodeBlob(
            byte[] blob, Integer id, int startseq, int packetid1, int packetid2, int maxpdu) {
        Decoder decoder = new Decoder(blob);

        // One leading byte, an optional id byte and a sequence byte.
        int headerLen = 3;
        if (id == null) headerLen -= 1;

        // E.g. maxpdu 20 with an id leaves 17 payload bytes per packet.
        int usableLen = maxpdu - headerLen;
        if (usableLen <= 0) {
            log.error("encodeBlobToPackets invalid maxPacketSize=" + maxpdu, "headerLen=" + headerLen);
            return new ArrayQueue<>();
        }

        ArrayQueue<byte[]> out = new ArrayQueue<>();

        // An empty blob yields no packets at all, not one empty last packet.
        while (decoder.remaining() > 0) {
            byte[] data = decoder.readBytes(Math.min(usableLen, decoder.remaining()));

            BinaryEncoder encoder = new BinaryEncoder();

            // Checked after reading, so the chunk that drains the decoder gets packetid2.
            if (decoder.remaining() == 0) {
                encoder.writeUint8(packetid2);
            } else {
                encoder.writeUint8(packetid1);
            }

            if (id != null) encoder.writeUint8(id);

            // Only the low byte is written, so sequence numbers wrap past 255.
            encoder.writeUint8(startseq & 0xFF);
            startseq++;

            encoder.writeBytes(data);

            out.add(encoder.toByteArray());
        }

        return out;
    }
}
