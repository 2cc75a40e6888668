package app.cfg;

/**
 * Storage partitions of a head unit, by id.
 */
public class PartitionId {

    /**
     * For logs only: the id wrapped, e.g. "Partition(2)".
     */
    public static String describe(int partitionId) {
        return "Partition(" + partitionId + ")";
    }
}
