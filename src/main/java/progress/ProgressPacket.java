package progress;

import com.ralrevio.connector.packets.Packet;

/**
 * Running motion sample: device event time (the packet ticks, in 1/1024 s), 24-bit axis totals, a
 * 16-bit primary counter (accumulated ground contact in ms), an 8-bit secondary counter (steps),
 * and optional 16-bit ground contact and vertical oscillation totals and tap count.
 */
public class ProgressPacket extends Packet {

    private final int x;
    private final int y;
    private final int z;
    private final int primaryCount;
    private final int secondaryCount;
    private final Integer gct;
    private final Long tapCount;
    private final Integer vertOcs;

    public ProgressPacket(long timeMs, long ticks, int x, int y, int z, int primaryCount, int secondaryCount,
                          Integer gct, Long tapCount, Integer vertOcs) {
        // The ticks passed up are the device event time, which getCounter returns.
        super(102, timeMs, ticks);
        this.x = x;
        this.y = y;
        this.z = z;
        this.primaryCount = primaryCount;
        this.secondaryCount = secondaryCount;
        this.gct = gct;
        this.tapCount = tapCount;
        this.vertOcs = vertOcs;
    }

    public int getCounter() {
        // The cast keeps only the low 32 bits of the ticks.
        return (int) getTicks();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getPrimaryCount() {
        return primaryCount;
    }

    public int getSecondaryCount() {
        return secondaryCount;
    }

    /**
     * @return the step count, the same 8-bit counter as {@link #getSecondaryCount()}
     */
    public int getMotionCount() {
        return secondaryCount;
    }

    public boolean hasGct() {
        return gct != null;
    }

    public int getGct() {
        // Unboxes the total, so it throws NullPointerException when hasGct() is false.
        return gct;
    }

    public boolean hasVertOcs() {
        return vertOcs != null;
    }

    public int getVertOcs() {
        // Unboxes the total, so it throws NullPointerException when hasVertOcs() is false.
        return vertOcs;
    }

    public boolean hasTap() {
        return tapCount != null;
    }

    public long getTapCount() {
        // Unboxes the count, so it throws NullPointerException when hasTap() is false.
        return tapCount;
    }

    @Override
    public String toString() {
        return "ProgressPacket [x=" + x + " y=" + y + " z=" + z + " primary=" + primaryCount + " secondary=" + secondaryCount
                + " gct=" + gct + " tap=" + tapCount + " vertOcs=" + vertOcs + " " + getTicks() + "]";
    }
}
