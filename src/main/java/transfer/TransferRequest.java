package transfer;

import java.io.File;

/**
 * A file transfer between a local file and a path on a head unit.
 */
public class TransferRequest {

    /**
     * DELTA types resume from getOffset(). DELETE needs no local content.
     */
    public enum TransferType {
        PULL,
        PULL_DELTA,
        PUSH,
        PUSH_DELTA,
        DELETE,
        TWO_WAY_MD5
    }

    private final TransferType type;

    private final File localFile;

    private final String remotePath;

    private final long offset;

    /**
     * Values are stored as given, with no checks, and null is accepted.
     */
    public TransferRequest(TransferType type, File localFile, String remotePath, long offset) {
        this.type = type;
        this.localFile = localFile;
        this.remotePath = remotePath;
        this.offset = offset;
    }

    public TransferType getType() {
        return type;
    }

    public File getLocalFile() {
        return localFile;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /**
     * @return where a delta transfer starts in the file
     */
    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        // The file prints through File.toString, which gives its path.
        return "TransferRequest [" + type + " " + localFile + " " + remotePath + " offset=" + offset + "]";
    }
}
