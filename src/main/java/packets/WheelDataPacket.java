package packets;

/**
 * A packet that may carry cumulative wheel revolutions with the time of the last wheel event.
 */
public interface WheelDataPacket {

    boolean hasWheelRevs();

    /**
     * @return cumulative wheel revolutions, rolling over at 0xFFFFFFFF
     */
    long getRevs();

    /**
     * @return time of the last wheel event in ticks, rolling over at 0xFFFF
     */
    int getEventCount();

    int getTicksPerSecond();
}
