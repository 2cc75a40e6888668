package blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Combined data from {@link SequencedPacket}s. */
public interface BlobData {

    /**
     * May be null when packets carried no id.
     */
    @Nullable
    Integer getId();

    @NonNull
    byte[] getData();
}
