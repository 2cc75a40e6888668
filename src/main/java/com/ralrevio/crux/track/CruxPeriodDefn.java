/*
 * Identifies a period of a workout by a period type plus an index code, and converts it to and
 * from a binary stream and JSON. Non-negative codes address an entry directly, negative codes
 * count back from the end through getIndex, and two reserved large codes mark the lowest and
 * highest entries. equals and hashCode use both fields, so new instances match the shared
 * constants.
 */
package com.ralrevio.crux.track;

import com.ralrevio.common.codecs.Decoder;

import app.codec.BinaryEncoder;

import app.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CruxPeriodDefn {

    private final CruxPeriodType periodType;

    private final int indexCode;

    /**
     * Reserved index codes next to Integer.MAX_VALUE. toString prints them by name, while getIndex
     * returns them unchanged because they are non-negative.
     */
    public static final int LOWEST = Integer.MAX_VALUE;

    public static final int HIGHEST = Integer.MAX_VALUE - 1;

    /******************************
     ***
     ***         Constants
     ***
     ******************************/

    // -------------------------------
    // Laps

    public static final CruxPeriodDefn CURRENT_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, -1);

    /**
     * With getIndex(size), code -2 gives size - 2, the entry before the last, and CURRENT_LAP's -1
     * gives size - 1.
     */
    public static final CruxPeriodDefn LAST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, -2);

    public static final CruxPeriodDefn LOWEST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, LOWEST);

    public static final CruxPeriodDefn HIGHEST_LAP = new CruxPeriodDefn(CruxPeriodType.LAP, HIGHEST);

    // -------------------------------
    // Sessions

    public static final CruxPeriodDefn WORKOUT = new CruxPeriodDefn(CruxPeriodType.WORKOUT, 0);

    public static final CruxPeriodDefn CURRENT_SESSION = new CruxPeriodDefn(CruxPeriodType.SESSION, -1);

    public static final CruxPeriodDefn TOTAL = new CruxPeriodDefn(CruxPeriodType.TOTAL, 0);

    // -------------------------------
    // Lengths

    public static final CruxPeriodDefn CURRENT_LENGTH = new CruxPeriodDefn(CruxPeriodType.LENGTH, -1);

    public static final CruxPeriodDefn LAST_LENGTH = new CruxPeriodDefn(CruxPeriodType.LENGTH, -2);

    public CruxPeriodDefn(CruxPeriodType stdPeriodType, int indexCode) {
        this.periodType = stdPeriodType;
        this.indexCode = indexCode;
    }

    /**
     * Reads the layout written by encode: a format byte that must be 0, a period type byte, a sign
     * flag and an unsigned 32-bit magnitude. For LAST_LAP the fields are 0, 1, false and 2, and
     * the magnitude is negated to -2.
     */
    public static CruxPeriodDefn createStdPeriod(Decoder decoder) {
        try {
            int format = decoder.readUnsignedByte();

            if (format != 0) {
                throw new Exception("Invalid format " + format);
            }

            int periodTypeCode = decoder.readUnsignedByte();
            CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);
            if (periodType == null) {
                throw new Exception("Invalid periodTypeCode " + periodTypeCode);
            }

            boolean positive = decoder.readBoolean();
            long val = decoder.readUnsignedInt();
            // The magnitude is read as a long so the unsigned value fits before negation; the cast
            // below narrows it to int.
            if (!positive) val *= -1L;

            return new CruxPeriodDefn(periodType, (int) val);
        } catch (Exception ex) {
            // Every failure, including the two checks above, leaves as the original exception,
            // unchecked and not wrapped.
            throw sneakyThrow(ex);
        }
    }

    public void encode(BinaryEncoder encoder) {
        encoder.writeUint8(0); // format
        encoder.writeUint8(periodType.getCode());
        // The flag is true only for positive codes, so 0 is written with false and read back as
        // -0, which is still 0.
        encoder.writeBoolean(indexCode > 0);
        encoder.writeUint32(Math.abs(indexCode));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!this.getClass().equals(obj.getClass())) {
            return false;
        } else {
            CruxPeriodDefn other = (CruxPeriodDefn) obj;
            return (indexCode == other.indexCode && periodType == other.periodType);
        }
    }

    /**
     * Resolves the code against a list length: 7 stays 7, and with size 5 a code of -1 gives 4 and
     * -2 gives 3. The result is not checked against size.
     */
    public int getIndex(int size) {
        return indexCode >= 0 ? indexCode : (size + indexCode);
    }

    /**
     * @return -1 for current, -2 for previous and a non-negative value for indexable
     */
    public int getIndexCode() {
        return indexCode;
    }

    public CruxPeriodType getStdPeriodType() {
        return periodType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + indexCode;
        result = prime * result + periodType.hashCode();
        return result;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // JSON keeps the signed indexCode as it is, unlike the binary form, which splits it
            // into sign and magnitude.
            json.put("periodType", periodType.getCode());
            json.put("indexCode", indexCode);
            return json;
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public String toString() {
        switch (periodType) {
            case SESSION:
            case LAP:
                // Only SESSION and LAP print the index. The reserved codes are tested before the
                // sign because both are non-negative.
                if (indexCode == HIGHEST) {
                    return "StdPeriod [" + periodType + " HIGHEST]";
                } else if (indexCode == LOWEST) {
                    return "StdPeriod [" + periodType + " LOWEST]";
                } else if (indexCode >= 0) {
                    return "StdPeriod [" + periodType + " " + indexCode + "]";
                } else {
                    return "StdPeriod [" + periodType + " " + -indexCode + " from end]";
                }

            case LENGTH:
            case TOTAL:
            case WORKOUT:
            case DAY:
                return "StdPeriod [" + periodType + "]";
        }
        Logger.logAssert(periodType);
        return "StdPeriod [" + periodType + "]";
    }

    /******************************
     ***
     ***            Json
     ***
     ******************************/

    public static CruxPeriodDefn createStdPeriod(JSONObject json) {
        try {
            // Mirrors toJson; an unknown type code is raised as a JSONException and rethrown
            // unchecked like any parse error.
            int periodTypeCode = json.getInt("periodType");
            CruxPeriodType periodType = CruxPeriodType.fromCode(periodTypeCode);
            if (periodType == null) {
                throw new JSONException("Invalid periodTypeCode " + periodTypeCode);
            }
            int indexCode = json.getInt("indexCode");
            return new CruxPeriodDefn(periodType, indexCode);
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
