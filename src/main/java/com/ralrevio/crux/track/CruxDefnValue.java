/*
 * Holds one reading of a definition: a state code from CruxDefnValueState and, when that state is
 * KNOWN, a value with wall-clock and uptime timestamps.
 */
package com.ralrevio.crux.track;

public class CruxDefnValue {

    private final int mState;

    private final long mTimeMs;

    private final long mUpTimeMs;

    private CruxDefn mCruxDefn;

    private final double mValue;

    /**
     * Constructor for a state other than KNOWN: the times and the value are zero, and both value
     * getters hide that zero.
     */
    public CruxDefnValue(CruxDefn cruxDefn, int state) {
        mCruxDefn = cruxDefn;
        mState = state;
        mTimeMs = 0L;
        mUpTimeMs = 0L;
        mValue = 0;
    }

    public CruxDefnValue(CruxDefn cruxDefn, long timeMs, long upTimeMs, double value) {
        mCruxDefn = cruxDefn;
        mState = CruxDefnValueState.KNOWN;
        mTimeMs = timeMs;
        mUpTimeMs = upTimeMs;
        mValue = value;
    }

    public CruxDefn getCruxDefn() {
        return mCruxDefn;
    }

    public int getState() {
        return mState;
    }

    public long getTimeMs() {
        return mTimeMs;
    }

    public long getUpTimeMs() {
        return mUpTimeMs;
    }

    public double getValue(double dflt) {
        return isKnown() ? mValue : dflt;
    }

    public boolean isKnown() {
        return mState == CruxDefnValueState.KNOWN;
    }

    @Override
    public String toString() {
        return "CruxDefnValue [" + mCruxDefn + " " + mState + " " + mValue + "]";
    }

    /**
     * Boxed form of getValue(double) that returns null, instead of a caller default, when the
     * state is not KNOWN.
     */
    public Double getValue() {
        return  isKnown() ? mValue : null;
    }
}
