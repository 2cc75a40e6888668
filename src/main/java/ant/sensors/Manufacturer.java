/*
 * Lists ANT manufacturers with a numeric ID and a display name, and resolves IDs back to
 * constants. A static initialiser indexes every constant by code in a SparseArray and by display
 * name in a HashMap. It throws AssertionError during class initialisation if any code or name
 * repeats, so a duplicate entry makes the enum unusable as soon as it loads. fromCode looks up the
 * sparse array and falls back to INVALID instead of returning null. In the code shown, nameMap is
 * filled but only read through the duplicate check.
 */
package ant.sensors;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * ANT supported manufacturers.
 */
public enum Manufacturer {
    /**
     * The declaration order is not sorted by code; the map-based lookup does not depend on it.
     */
    ACE_SENSOR(43, "Ace Sensor Inc."),
    ACORN_PROJECTS_APS(79, "Acorn Projects ApS"),
    ACTIGRAPHCORP(5759, "ActiGraph"),
    ALATECH_TECHNOLOGY_LTD(58, "Alatech Technology Ltd."),
    ARCHINOETICS(34, "Archinoetics"),
    A_AND_D(21, "A&D"),
    BEURER(19, "Beurer"),
    BF1SYSTEMS(47, "bf1systems"),
    BKOOL(67, "Bkool"),
    BONTRAGER(81, "Bontrager"),
    BREAKAWAY(57, "Breakaway"),
    BRIM_BROTHERS(44, "Brim Brothers"),
    CARDIOSPORT(20, "Cardiosport"),
    CATEYE(68, "CatEye"),
    CICLOSPORT(77, "CicloSport"),
    CITIZEN_SYSTEMS(36, "Citizen Systems"),
    CLEAN_MOBILE(26, "Clean Mobile"),
    CONCEPT2(40, "Concept2"),
    DAYTON(4, "Dayton"),
    DEXCOM(31, "Dexcom"),
    DYNASTREAM(15, "Dynastream"),
    DYNASTREAM_OEM(13, "Dynastream OEM"),
    ECHOWELL(12, "Echowell"),
    ELITE(86, "Elite"),
    GARMIN(1, "Garmin"),
    GARMIN_FR405_ANTFS(2, "Garmin FR405"),
    GEONAUTE(61, "Geonaute"),
    GPULSE(25, "G.Pulse"),
    HMM(22, "HMM"),
    HOLUX(39, "Holux"),
    IBIKE(8, "iBike"),
    IDT(5, "IDT"),
    ID_BIKE(62, "IDbike"),
    IFOR_POWELL(54, "Ifor Powell"),
    LEMOND_FITNESS(30, "Lemond Fitness"),
    LIFEBEAM(80, "LifeBEAM"),
    MAGELLAN(37, "Magellan"),
    MAGURA(84, "Magura"),
    MAXWELL_GUIDER(55, "Maxwell Guider"),
    METALOGICS(50, "MetaLogics"),
    METRIGEAR(17, "MetriGear"),
    MIO_TECHNOLOGY_EUROPE(59, "Mio Technology"),
    MOXY(76, "Moxy"),
    NAUTILUS(14, "Nautilus"),
    NORTH_POLE_ENGINEERING(66, "North Pole Engineering"),
    OCTANE_FITNESS(33, "Octane Fitness"),
    ONE_GIANT_LEAP(42, "One Giant Leap"),
    OSYNCE(38, "o-synce"),
    PEAKSWARE(28, "Peaksware"),
    PEDAL_BRAIN(27, "Pedal Brain"),
    PERCEPTION_DIGITAL(46, "Perception Digital"),
    PERIPEDAL(72, "PeriPedal"),
    PHYSICAL_ENTERPRISES(65, "Physical Enterprises"),
    PIONEER(48, "Pioneer"),
    POWERBAHN(78, "POWERbahn"),
    QUARQ(7, "Quarq"),
    ROTOR(60, "Rotor"),
    SARIS(9, "Saris"),
    SAXONAR(29, "Saxonar"),
    SCOSCHE(83, "Scosche"),
    SEIKO_EPSON(52, "Seiko Epson"),
    SEIKO_EPSON_OEM(53, "Seiko Epson OEM"),
    SIGMASPORT(70, "SIGMA SPORT"),
    SPANTEC(49, "Spantec"),
    SPARK_HK(10, "Spark Technology Limited"),
    SPECIALIZED(63, "Specialized"),
    SRM(6, "SRM"),
    STAGES_CYCLING(69, "Stages Cycling"),
    STAR_TRAC(56, "Star Trac"),
    SUUNTO(23, "Suunto"),
    TANITA(11, "Tanita"),
    THE_HURT_BOX(35, "The Hurt Box"),
    THITA_ELEKTRONIK(24, "Thita Elektronik"),
    TIMEX(16, "Timex"),
    TOMTOM(71, "TomTom"),
    WAHOO_FITNESS(32, "Wahoo Fitness"),
    WATTBIKE(73, "Wattbike"),
    WELLGO(82, "Wellgo"),
    WOODWAY(85, "Woodway"),
    WTEK(64, "WTEK"),
    XELIC(18, "Xelic"),
    XPLOVA(45, "Xplova"),
    ZEPHYR(3, "Zephyr"),
    _4IIIIS(51, "4iiii Innovations"),
    NIELSEN_KELLERMAN(87, "Nielsen Kellerman"),
    DK_CITY(88, "DK City"),
    TACX(89, "TACX"),
    DIRECTION_TECHNOLOGY(90, "Direction Technology"),
    MAGTONIC(91, "Magtonic"),
    _1PARTCARBON(92, "1partCarbon"),
    INSIDE_RIDE_TECHNOLOGIES(93, "Inside Ride Technologies"),
    SOUND_OF_MOTION(94, "Sound of Motion"),
    STRYD(95, "Stryd"),
    ICG(96, "ICG"),
    MI_PULSE(97, "Mi Pulse"),
    BSX_ATHLETICS(98, "BSX Athletics"),
    LOOK(99, "Look"),
    HEALTHANDLIFE(257, "Health and Life"),
    LEZYNE(258, "Lezyne"),
    SCRIBE_LABS(259, "Scribe Labs"),
    ZWIFT(260, "Zwift"),
    WATTEAM(261, "Watteam"),
    RECON(262, "Recon Instruments"),
    FAVERO_ELECTRONICS(263, "Favero Electronics"),
    DYNOVELO(264, "Dynovelo"),
    STRAVA(265, "Strava"),
    DEVELOPMENT(255, "Development"),
    GIANT(108, "Giant"),
    // Returned by fromCode for codes that are not known
    INVALID(65535, "");

    /**
     * Unique across all constants, which the static initialiser enforces.
     */
    private final int code;
    /**
     * Also unique across all constants, INVALID included, which the static initialiser enforces.
     */
    private final String displayName;

    Manufacturer(final int code, final String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /**
     * values() returns a new array on each call, so it is cached once here for the static
     * initialiser and for callers.
     */
    public static final Manufacturer[] VALUES = values();

    public int getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * SparseArray keys on primitive ints, so lookups by code avoid boxing.
     */
    private static SparseArray<Manufacturer> codeMap = new SparseArray<>();
    private static Map<String, Manufacturer> nameMap = new HashMap<>();

    static {
        // Map codes and names
        for (Manufacturer device : VALUES) {
            // Validate we have unique codes
            if (codeMap.indexOfKey(device.code) >= 0) {
                // indexOfKey returns a non-negative index only when the code is already present.
                // The AssertionError escapes class initialisation, so later uses of the enum fail.
                throw new AssertionError("Non unique code " + device.code);
            }
            codeMap.put(device.code, device);

            // Validate we have unique names
            if (nameMap.put(device.displayName, device) != null) {
                // HashMap.put returns the previous value, so a non-null result means another
                // constant already has this display name.
                throw new AssertionError("Non unique key");
            }
        }
    }

    /**
     * For example, fromCode(48) gives PIONEER, and fromCode(100) gives INVALID because no constant
     * has code 100.
     */
    public static Manufacturer fromCode(int code) {
        final Manufacturer manufacturer = codeMap.get(code);
        return manufacturer != null ? manufacturer : INVALID;
    }
}
