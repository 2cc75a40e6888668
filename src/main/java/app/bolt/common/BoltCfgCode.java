/*
 * Gives each configuration item a fixed numeric id and finds the item for a received id by
 * scanning all constants.
 */
package app.bolt.common;

/**
 * Configuration items of a head unit, by id.
 */
public enum BoltCfgCode {
    SERIAL_NUMBER(0),
    BOLTAPP_VERSION(1),
    PROFILE_NAME(2),
    SPECIALIZED_AUTH_KEY(3),
    SPECIALIZED_STAGING_URL(4),
    RELEASE_CHANNEL(5),
    AUTO_UPLOAD_ENABLED(6),
    TOP_LED_NOTIF(7),
    TOP_LED_WORKOUT(8),
    TOP_LED_NAV(9),
    BUZZ_NOTIF(10),
    BUZZ_WORKOUT(11),
    BUZZ_NAV(12),
    BUZZ_MARIO(13),
    FOLLOW_WITH_HEADING(14),
    ALERT_PHONE(15),
    ALERT_MSG(16),
    ALERT_EMAIL(17),
    AUTO_UPDATE(18),
    PLANS_NOTIF_ON_OTHER_PAGES(19),
    PLANS_BUZZER(20),
    PLANS_LEDS(21),
    PLAN_AUTO_LAP_ON_INTERVAL(22),
    SEGMENTS_DURING_PLAN(23),
    ENABLE_OPTICAL_HR(24),
    AUTO_REROUTE(25),
    SEGMENTS_ENABLED(26),
    AUTO_SET_ENABLED(27),
    SEGMENTS_AUTO_PAGE_CHANGE(28),
    SEGMENTS_NOTIF_ON_OTHER_PAGES(29),
    SEGMENTS_LEDS(30),
    SEGMENTS_MUTED(31),
    KICKR_MODE_OVERRIDE_ALLOWED(32),
    INCLUDE_ZERO_IN_AVG_CADENCE(33),
    INCLUDE_ZERO_IN_AVG_POWER(34),
    GPS_POS_ASSIST_VALID(35),
    MUTE(36),
    BOLTAPP_WSM_ENABLED(37),
    BOLT_BATTERY(38),
    BOLT_BATTERY_STATUS(39),
    RUNNING_MODE(40),
    ZOOM_MIN_LEVEL(41),
    WIFI_NW_COUNT(42),
    BACKLIGHT_DURATION_SEC(43),
    THEME_COLOR(44),
    BACKLIGHT(45),
    ALARM_NOTIF_TYPE(46),
    BODY_POSITION(47),
    LOG_LEVEL(48),
    GPS_OVERRIDE(49),
    APP_PROFILE(50),
    USER_OUTDOOR_MODE(51),
    UPGRADE_STATE(52),
    UPGRADE_DOWNLOAD_PERCENT(53),
    UPGRADE_STATE_ROM(54),
    FIRST_RUN_STATE(55),
    LED_MODE(56),
    PMS_SESSION_INDEX(57),
    LED_MODE_OVERRIDE(58),
    AUTO_LAP_CFG(59),
    AUTO_SHUTDOWN_DURATION(60),
    PROFILE_ID(61),
    PROFILE_ID_NEXT(62),
    POOL_LENGTH_CM(63),
    RACE_LENGTH(64),
    WORKOUT_TYPE(65),
    TRACK_LENGTH(66),
    SCHEDULED_DND_START_TIME_MIN(67),
    SCHEDULED_DND_END_TIME_MIN(68),
    AUTO_LAP_DIST(69),
    AUTO_LAP_TIME(70),
    DND_INTERVAL(71),
    DND_END_TIME(72),
    LAST_INTERACTION_TIME_SEC(73),
    AUTO_PAUSE_SPEED(74),
    PAGE_DEFN(75),
    DISPLAY_CFG(76),
    PMS_CFG(77),
    RADAR_CFG(78),
    LOG_MASK(79),
    SOUNDS_MASK(80),
    VIBRATIONS_MASK(81),
    DND_MASK(82),
    WATCHFACE_CFG(83),
    /**
     * Ids run from 0 to 84 without gaps and in declaration order, so each id equals the constant's
     * ordinal; a new item needs an unused id, because fromId returns the first match.
     */
    PROFILE_IDS(84);

    /**
     * @return the item for id, or null if the id is unknown
     */
    public static BoltCfgCode fromId(int id) {
        // Scans all 85 constants in order, and values() builds a fresh array on each call;
        // fromId(5) returns RELEASE_CHANNEL.
        for (BoltCfgCode code : values()) {
            if (code.id == id) {
                return code;
            }
        }
        // Negative ids and ids above 84 end here, so callers must handle null.
        return null;
    }

    /**
     * The id, not the ordinal, is what getId returns and what fromId matches.
     */
    private final int id;

    BoltCfgCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
