/*
 * Pairs the id shared by a run of packets with their payloads joined in arrival order;
 * BlobCodec.decodeBlob returns it.
 */
package blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** An 'unpacked' blob. */
public class DecodedBlob implements BlobData {

    private final Integer id;

    private final byte[] data;

    public DecodedBlob(@Nullable Integer id, @NonNull byte[] data) {
        this.id = id;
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
}
