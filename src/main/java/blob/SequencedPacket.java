package blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A packet which needs to be sent in sequence to form a larger blob of data. */
public interface SequencedPacket {

    @Nullable
    Integer getId();

    @NonNull
    byte[] getData();

    boolean isLast();

    /**
     * Expected in 0..255; assemblers compare it after masking with 0xFF.
     */
    int getSeq();
}
