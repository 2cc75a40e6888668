/*
 * Holds one received blob fragment: an optional id, a sequence number, a flag marking the final
 * fragment and the payload bytes; BlobCodec.decodeBlobPacket builds it and PacketAssembler
 * consumes it.
 */
package blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A Blob Packet. */
public class BlobPacket implements SequencedPacket {

    private Integer id;

    private final int seq;

    private final boolean last;

    private final byte[] data;

    public BlobPacket(@Nullable Integer id, int seq, boolean last, @NonNull byte[] data) {
        this.id = id;
        this.seq = seq;
        this.last = last;
        // The array is kept as passed in, so later changes by the caller show through getData.
        this.data = data;
    }

    @Nullable
    public Integer getId() {
        return id;
    }

    @NonNull
    public byte[] getData() {
        return data;
    }

    @Override
    public boolean isLast() {
        return last;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public String toString() {
        return "BBlobPacket [seq=" + seq + " last=" + last + " data=" + data.length + "]";
    }
}
