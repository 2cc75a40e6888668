/*
 * Collects packets whose sequence numbers run on without a gap and, when a packet marked last
 * arrives, joins them with BlobCodec.decodeBlob and reports the result through the subclass hooks.
 * A packet that repeats the previous number goes to onDuplicate and is not stored. Any other
 * unexpected number goes to onOutOfSequence and leaves the expected number unchanged.
 */
package blob;

import androidx.annotation.NonNull;
import app.logging.Logger;
import collections.ArrayQueue;

/** Combines {@link SequencedPacket}s to {@link BlobData}. */
public abstract class PacketAssembler {

    private final ArrayQueue<SequencedPacket> packets = new ArrayQueue<>();

    private int expectedSeq = 0;

    /**
     * Starts at -1, which no number read from one unsigned byte can equal, so the first packet is
     * never taken for a duplicate.
     */
    private int lastSeq = -1;

    protected abstract String tag();

    protected abstract void onBlob(@NonNull BlobData blob);

    protected abstract void onDecodeFailed();

    protected abstract void onOutOfSequence(SequencedPacket packet, int expSeq);

    protected void onPacketAdded(SequencedPacket packet, boolean last) {}

    protected void onDuplicate(SequencedPacket packet) {}

    public void addPacket(@NonNull SequencedPacket packet) {
        int seq = packet.getSeq();

        if (seq == lastSeq) {
            Logger.debug(tag(), "addPacket duplicate sequence rcvd", seq);
            onDuplicate(packet);
        } else if (expectedSeq == seq) {
            lastSeq = seq;
            packets.add(packet);
            // Wraps after 255 to 0, the same rule decodeBlob checks. A run starting at 254 is
            // accepted as 254, 255, 0, 1.
            expectedSeq = (expectedSeq + 1) & 0xFF;

            boolean last = packet.isLast();

            onPacketAdded(packet, last);

            if (last) {
                BlobData blob = BlobCodec.decodeBlob(packets);
                // Cleared whether or not decoding worked, so the next blob starts from an empty
                // queue.
                packets.clear();
                if (blob != null) {
                    onBlob(blob);
                } else {
                    Logger.error(tag(), "addPacket decodeBlobFromPackets FAILED");
                    onDecodeFailed();
                }
            }
        } else {
            // Recording the rejected number here means an immediate resend of the same packet is
            // reported as a duplicate rather than as out of sequence again.
            lastSeq = seq;
            int expSeq = expectedSeq;
            int actSeq = seq;
            Logger.warn(tag(), "addPacket out-of-sequence expSeq=" + expectedSeq, "actSeq=" + actSeq);
            onOutOfSequence(packet, expSeq);
        }
    }

    public int getLastSeq() {
        return lastSeq;
    }
}
