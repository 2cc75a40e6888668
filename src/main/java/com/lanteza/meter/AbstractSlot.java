/*
 * Holds the state every slot shares: an index, two time points and an active flag. start sets all
 * four and stop clears only the flag; subclasses supply apply.
 */
package com.lanteza.meter;

abstract class AbstractSlot
{
    // ============================================================================

    private boolean active;
    private int index;
    private TimePoint first;
    private TimePoint second;

    // ============================================================================

    AbstractSlot()
    {
        // -1 marks a slot that has never been started, and getIndex returns it until start runs.
        index = -1;
    }


    boolean canStop()
    {
        return false;
    }

    abstract void apply(TrackPoint trackPoint, RunState state);


    /**
     * Overwrites the index and both time points on every call, so a restarted slot keeps only its
     * latest values.
     */
    void start(int slotIndex, TimePoint trackPointTime, TimePoint firstTime, TimePoint secondTime, double firstSpeed)
    {
        index = slotIndex;
        first = firstTime;
        second = secondTime;
        active = true;
    }

    /**
     * Index, first and second keep their last values, so the getters still answer after the slot
     * stops.
     */
    void stop(TimePoint secondTime)
    {
        active = false;
    }

    void reset()
    {
    }

    TimePoint getSecond()
    {
        return second;
    }

    int getIndex()
    {
        return index;
    }

    TimePoint getFirst()
    {
        return first;
    }

    boolean isActive()
    {
        return active;
    }

    // ============================================================================

}
