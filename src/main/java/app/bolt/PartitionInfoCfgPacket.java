/*
 * Decodes a nine-byte partition report: an unsigned id byte, then the free and total byte counts
 * as unsigned 32-bit values held in longs. A read error is logged and produces null.
 */
package app.bolt;

import app.logging.TagLogger;
import com.ralrevio.common.codecs.Decoder;

/**
 * Reports the free and total space of a partition.
 */
public class PartitionInfoCfgPacket extends CfgPacket {

    private static final TagLogger log = new TagLogger("BStorageInfoCfgPacket");

    private final int partitionId;

    private final long freeBytes;

    private final long totalBytes;

    private PartitionInfoCfgPacket(int partitionId, long freeBytes, long totalBytes) {
        super(211);
        this.partitionId = partitionId;
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }

    public static PartitionInfoCfgPacket decode(Decoder decoder) {
        try {
            int partitionId = decoder.readUnsignedByte();
            // Free comes before total on the wire, and the constructor takes them in the same
            // order.
            long freeBytes = decoder.readUnsignedInt();
            // Being 32-bit, each count is capped at 2^32−1 bytes.
            long totalBytes = decoder.readUnsignedInt();

            return new PartitionInfoCfgPacket(partitionId, freeBytes, totalBytes);

        } catch (Exception e) {
            log.error("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public String toString() {
        // Megabytes here are decimal and truncated; for example, 2,500,000 bytes shows as 2, and
        // the 32-bit maximum shows as 4294.
        return "BPartitionInfoCfgPacket [" + partitionId + " totalMb=" + (totalBytes / 1000000L)
                + "freeMb=" + (freeBytes / 1000000L) + "]";
    }

}
