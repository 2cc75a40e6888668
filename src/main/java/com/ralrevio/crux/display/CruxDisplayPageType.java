package com.ralrevio.crux.display;

import android.util.SparseArray;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

import app.logging.Logger;

/**
 * This defines a type of page available "out-of-the-box" - what fields are shown on the page is defined by the CruxDefns in the {@link CruxDisplayPage}.
 */
public enum CruxDisplayPageType {

    /**
     * Codes are persisted in encoded pages and JSON, so an existing code must never be renumbered.
     * Codes 7, 23, 24 and 26-28 are unused here.
     */
    BOLTAPP_WORKOUT(0), // should not delete this page only hide
    BOLTAPP_LAP(1), // should not delete this page only hide
    BOLTAPP_CLIMB(2), // should not delete this page only hide
    BOLTAPP_MAP(3), // should not delete this page only hide

    BOLTAPP_KICKR(4),      // BoltApp
    BOLTAPP_PLANNED_WORKOUT(15),      // BoltApp

    BOLTAPP_ZOOM(5),
    BOLTAPP_GRAPH(6), // should not delete this page only hide
    BOLTAPP_SEGMENT(8),

    MINI_WORKOUT(9), // should not delete this page only hide
    MINI_LAP(10), // should not delete this page only hide
    MINI_CADENCE(11), // should not delete this page only hide
    MINI_HEARTRATE(12), // should not delete this page only hide
    MINI_CALORIES(13), // should not delete this page only hide

    MINI_CUSTOM(14),

    RNNR_WORKOUT(16), // should not delete this page only hide
    RNNR_CADENCE(17), // should not delete this page only hide
    RNNR_LAP(18), // should not delete this page only hide
    RNNR_CLIMB(19), // should not delete this page only hide
    RNNR_HEARTRATE(20), // should not delete this page only hide
    RNNR_POWER(21), // should not delete this page only hide
    RNNR_CUSTOM(22),

    BOLTAPP_PEDAL_MONITOR(25), // should not delete this page only hide

    BOLTAPP_MULTISPORT(29);

    ///////////////////////////////////////////////////
    /// STATIC
    ///////////////////////////////////////////////////

    private static SparseArray<CruxDisplayPageType> CODE_LOOKUP = new SparseArray<>();

    public static final CruxDisplayPageType[] VALUES = values();

    static {
        int length = VALUES.length;
        for (int i = 0; i < length; i++) {
            CruxDisplayPageType cruxDisplayPageType = VALUES[i];
            // Duplicate codes fail class initialisation, because fromCode could not tell two
            // constants apart.
            if (CODE_LOOKUP.indexOfKey(cruxDisplayPageType.code) >= 0) {
                throw new AssertionError("Non unique code");
            }
            CODE_LOOKUP.put(cruxDisplayPageType.code, cruxDisplayPageType);
        }
    }

    public static CruxDisplayPageType fromCode(int code) {
        // Returns null for an unknown code, and both decode and fromJson rely on that.
        return CODE_LOOKUP.get(code);
    }

    ///////////////////////////////////////////////////
    /// CLASS
    ///////////////////////////////////////////////////

    private final int code;

    CruxDisplayPageType(int code) {
        this.code = code;
    }

    /**
     * Only BOLTAPP_ZOOM, MINI_CUSTOM and RNNR_CUSTOM can be deleted; a new constant must be added
     * to this switch or it hits the assert and returns false.
     */
    public boolean canDelete() {
        switch (this) {
            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_CLIMB:
            case BOLTAPP_MAP:
            case BOLTAPP_GRAPH:
            case BOLTAPP_KICKR:
            case BOLTAPP_SEGMENT:
            case BOLTAPP_PLANNED_WORKOUT:
            case BOLTAPP_MULTISPORT:

            case BOLTAPP_PEDAL_MONITOR:

            case MINI_WORKOUT:
            case MINI_LAP:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_CALORIES:

            case RNNR_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_CLIMB:
            case RNNR_HEARTRATE:
            case RNNR_POWER:
                return false;

            case BOLTAPP_ZOOM:
            case MINI_CUSTOM:
            case RNNR_CUSTOM:
                return true;
        }
        Logger.logAssert(this);
        return false;
    }

    /**
     * A new constant must be listed here as well, otherwise it falls through to the assert and
     * returns false.
     */
    public boolean canDisable() {
        switch (this) {
            case BOLTAPP_KICKR:
            case BOLTAPP_SEGMENT:
            case BOLTAPP_MULTISPORT:
            case BOLTAPP_PLANNED_WORKOUT:
                return false;   // These pages cannot be disabled.

            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_CLIMB:
            case BOLTAPP_MAP:
            case BOLTAPP_GRAPH:
            case BOLTAPP_PEDAL_MONITOR:

            case MINI_WORKOUT:
            case MINI_LAP:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_CALORIES:

            case RNNR_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_CLIMB:
            case RNNR_HEARTRATE:
            case RNNR_POWER:

            case BOLTAPP_ZOOM:
            case MINI_CUSTOM:
            case RNNR_CUSTOM:
                return true;
        }
        Logger.logAssert(this);
        return false;
    }

    /**
     * The MINI_* built-in pages are the only ones that cannot be edited.
     */
    public boolean canEdit() {
        switch (this) {
            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_CLIMB:
            case BOLTAPP_MAP:
            case BOLTAPP_KICKR:
            case BOLTAPP_GRAPH:
            case BOLTAPP_SEGMENT:
            case BOLTAPP_PLANNED_WORKOUT:

            case BOLTAPP_PEDAL_MONITOR:
            case BOLTAPP_MULTISPORT:

            case RNNR_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_CLIMB:
            case RNNR_HEARTRATE:
            case RNNR_POWER:

            case BOLTAPP_ZOOM:
            case MINI_CUSTOM:
            case RNNR_CUSTOM:
                return true;

            case MINI_WORKOUT:
            case MINI_LAP:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_CALORIES:
                return false;
        }
        Logger.logAssert(this);
        return false;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the maximum number of CruxDefns that can be shown on this page for the given bolt type.
     */
    public int getMaxFields(int boltType) {
        switch (this) {

            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_ZOOM:
                // Bolt types 2 and 3, and any unknown value, assert and return 0, so no fields
                // are shown for them.
                switch (boltType) {
                    case CruxBoltType.ELEMNT:
                    case CruxBoltType.ROAM:
                        return 11;
                    case CruxBoltType.BOLT:
                    case CruxBoltType.BOLT2:
                        return 9;
                    case CruxBoltType.MINI:
                    case CruxBoltType.RIVAL:
                        Logger.logAssert(boltType);
                        return 0;
                    default:
                        Logger.logAssert(boltType);
                        return 0;
                }

            case BOLTAPP_CLIMB:
                return 7;

            case BOLTAPP_MAP:
            case BOLTAPP_PEDAL_MONITOR:
                switch (boltType) {
                    case CruxBoltType.ELEMNT:
                    case CruxBoltType.ROAM:
                        return 6;
                    case CruxBoltType.BOLT:
                    case CruxBoltType.BOLT2:
                        return 4;
                    case CruxBoltType.MINI:
                    case CruxBoltType.RIVAL:
                        Logger.logAssert(boltType);
                        return 0;
                    default:
                        Logger.logAssert(boltType);
                        return 0;
                }

            case BOLTAPP_KICKR:
                return 4;
            case BOLTAPP_GRAPH:
                // A graph page shows no defn fields, so getDefnCountToDisplay is always 0 for it.
                return 0;

            case BOLTAPP_SEGMENT:
                return 7;
            case BOLTAPP_PLANNED_WORKOUT:
                return 8;

            case BOLTAPP_MULTISPORT:
                return 5;

            case MINI_WORKOUT:
            case MINI_LAP:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_CALORIES:
            case MINI_CUSTOM:
                return 3;

            case RNNR_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_POWER:
            case RNNR_CUSTOM:
                return 5;

            case RNNR_CLIMB:
            case RNNR_HEARTRATE:
                return 2;

        }
        Logger.logAssert(this);
        return 0;
    }

    public boolean isClimb() {
        return this == BOLTAPP_CLIMB;
    }

    public boolean isElemntPedalMonitor() {
        return this == BOLTAPP_PEDAL_MONITOR;
    }

    public boolean isKickr() {
        return this == BOLTAPP_KICKR;
    }

    public boolean isLap() {
        return this == BOLTAPP_LAP;
    }

    public boolean isMap() {
        return this == BOLTAPP_MAP;
    }

    public boolean isMutltisport() {
        return this == BOLTAPP_MULTISPORT;
    }

    public boolean isPlannedWorkout() {
        return this == BOLTAPP_PLANNED_WORKOUT;
    }

    public boolean isSegment() {
        return this == BOLTAPP_SEGMENT;
    }

    public boolean isWorkout() {
        return this == BOLTAPP_WORKOUT;
    }
}
