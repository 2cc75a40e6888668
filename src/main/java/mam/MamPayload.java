/*
 * Holds the motion analysis fields of one reading as immutable values fixed in the constructor.
 * Each optional field pairs a has method with a getter that unboxes it, so callers check the has
 * method first. The orientation is returned as given and the primary count is a plain int, so
 * neither has a presence check.
 */
package mam;

import app.feature.Orientation;

/**
 * The motion analysis fields of a MamPacket. Each optional field is null when the device did not
 * send it. Axis totals are 24-bit and timers count in 1/1024 s, both wrapping.
 */
public class MamPayload {

    private final Integer x;
    private final Integer y;
    private final Integer z;
    private final Integer gct;
    private final Integer vertOcs;
    private final Integer movingTimer;
    private final Integer correctPosTimer;
    private final Integer incorrectPosTimer;
    private final Orientation deviceOrientation;
    /**
     * Stored as a plain int, so unlike the boxed fields above it is always present.
     */
    private final int primaryCount;

    public MamPayload(Integer x, Integer y, Integer z, Integer gct, Integer vertOcs, Integer movingTimer,
                      Integer correctPosTimer, Integer incorrectPosTimer, Orientation deviceOrientation, int primaryCount) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.gct = gct;
        this.vertOcs = vertOcs;
        this.movingTimer = movingTimer;
        this.correctPosTimer = correctPosTimer;
        this.incorrectPosTimer = incorrectPosTimer;
        this.deviceOrientation = deviceOrientation;
        this.primaryCount = primaryCount;
    }

    /**
     * Jerk info counts as present only when all three axis totals are set; a reading with one or
     * two axes reports none.
     */
    public boolean hasJerkInfo() {
        return x != null && y != null && z != null;
    }

    /**
     * Unboxes the stored total, so calling this when hasJerkInfo is false throws
     * NullPointerException; the same holds for each Integer getter below when its has method is
     * false.
     */
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public boolean hasGct() {
        return gct != null;
    }

    public int getGct() {
        return gct;
    }

    public boolean hasVertOcs() {
        return vertOcs != null;
    }

    public int getVertOcs() {
        return vertOcs;
    }

    public boolean hasMovingTimer() {
        return movingTimer != null;
    }

    public int getMovingTimer() {
        return movingTimer;
    }

    public boolean hasCorrectPosTimer() {
        return correctPosTimer != null;
    }

    public int getCorrectPosTimer() {
        return correctPosTimer;
    }

    public boolean hasIncorrectPosTimer() {
        return incorrectPosTimer != null;
    }

    public int getIncorrectPosTimer() {
        return incorrectPosTimer;
    }

    public Orientation getDeviceOrientation() {
        return deviceOrientation;
    }

    /**
     * @return the 16-bit primary counter (accumulated ground contact in ms while running)
     */
    public int getPrimaryCount() {
        return primaryCount;
    }

    @Override
    public String toString() {
        // Concatenates the boxed fields without unboxing, so any field the device did not send
        // prints as null instead of throwing.
        return "MamPayload [x=" + x + " y=" + y + " z=" + z + " gct=" + gct + " vertOcs=" + vertOcs
                + " moving=" + movingTimer + " correct=" + correctPosTimer + " incorrect=" + incorrectPosTimer
                + " orientation=" + deviceOrientation + " primary=" + primaryCount + "]";
    }
}
