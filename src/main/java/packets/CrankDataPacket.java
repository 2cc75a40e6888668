package packets;

/**
 * A packet that may carry cumulative crank revolutions with the time of the last crank event.
 */
public interface CrankDataPacket {

    boolean hasCrankRevs();

    /**
     * @return cumulative crank revolutions, rolling over at 0xFFFF
     */
    long getRevs();

    /**
     * @return time of the last crank event in ticks, rolling over at 0xFFFF
     */
    int getEventCount();

    int getTicksPerSecond();
}
