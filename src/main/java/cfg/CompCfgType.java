/*
 * Configuration items, each with a fixed integer code running from 0 to 48 in declaration order.
 * fromCode maps a code back to its item by scanning every constant, and it returns null for any
 * code without a match, so callers must handle null.
 */
package cfg;

/**
 * Companion configuration items a head unit keeps, by code.
 */
public enum CompCfgType {
    /**
     * Codes are stored in a field rather than taken from ordinal(), so reordering or inserting
     * constants does not change an existing item's code.
     */
    TIME_FMT(0),
    BOLT_TIME(1),
    LOCALE(2),
    DOB(3),
    BOLT_TIME_ZONE(4),
    BOLT_TIME_INFO(5),
    LIFESTYLE(6),
    HEIGHT_CM(7),
    HR_MAX(8),
    HR_RESTING(9),
    HR_ZONE_1_CEIL(10),
    HR_ZONE_2_CEIL(11),
    HR_ZONE_3_CEIL(12),
    HR_ZONE_4_CEIL(13),
    HR_BURN_RATE(14),
    HR_BURST_RATE(15),
    PHONE_BATTERY(16),
    PWR_ZONE_COUNT(17),
    FIRST_DAY_OF_WEEK(18),
    WEIGHT_HG(19),
    PWR_ZONE_1_CEIL(20),
    PWR_ZONE_2_CEIL(21),
    PWR_ZONE_3_CEIL(22),
    PWR_ZONE_4_CEIL(23),
    PWR_ZONE_5_CEIL(24),
    PWR_ZONE_6_CEIL(25),
    PWR_ZONE_7_CEIL(26),
    TARGET_DAILY_CALORIES(27),
    TARGET_WEEKLY_CALORIES(28),
    TARGET_WEEKLY_ACTIVE_TIME(29),
    POWER_FTP(30),
    TARGET_DAILY_DISTANCE(31),
    TARGET_DAILY_STEPS(32),
    TARGET_WEEKLY_DISTANCE(33),
    TARGET_WEEKLY_STEPS(34),
    MALE(35),
    TODAYS_PLAN_WORLD_TOUR(36),
    METRIC_SPEED_DISTANCE(37),
    METRIC_ELEVATION(38),
    METRIC_TEMPERATURE(39),
    METRIC_WEIGHT(40),
    SPD_ZONE_1_CEIL(41),
    SPD_ZONE_2_CEIL(42),
    SPD_ZONE_3_CEIL(43),
    SPD_ZONE_4_CEIL(44),
    LOCATION_LAT(45),
    LOCATION_LON(46),
    PAIRED_ELEMNT_CFG(47),
    AUTO_UPLOAD_MASK(48);

    /**
     * @return the item for code, or null if the code is unknown
     */
    public static CompCfgType fromCode(int code) {
        // values() returns a fresh array copy on each call, so each lookup allocates one; with 49
        // items, a lookup makes at most 49 comparisons.
        for (CompCfgType item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        // Reached for any unmatched code, for example -1 or 49.
        return null;
    }

    /**
     * Each constant has its own distinct code.
     */
    private final int code;

    CompCfgType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
