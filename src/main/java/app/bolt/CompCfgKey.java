package app.bolt;

import com.ralrevio.common.codecs.Decoder;

import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import units.TimeInstant;

/**
 * Reads the values of companion configuration items that a head unit sends as text or as a time
 * zone offset. Text that cannot be read gives null.
 */
public class CompCfgKey {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * @param s a UTC time as "yyyy-MM-dd'T'HH:mm:ss"
     */
    public static TimeInstant parseBoltTime(String s) {
        // The string holds no zone, so it is read as UTC.
        return TimeInstant.parse("yyyy-MM-dd'T'HH:mm:ss", s, UTC);
    }

    /**
     * @param s a date of birth as "yyyy-MM-dd"
     */
    public static TimeInstant parseDob(String s) {
        return TimeInstant.parse("yyyy-MM-dd", s, UTC);
    }

    /**
     * @param s a locale as language and country joined by '_' or '-', e.g. "en_US"
     */
    public static Locale parseLocale(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        // Either separator works; parts past the second are dropped.
        final String[] parts = s.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * @param offsetMinutes the zone's offset from UTC in minutes, as a signed 16-bit value
     */
    public static TimeZone parseTimeZone(int offsetMinutes) {
        // Only the low 16 bits count: 65476 becomes -60. E.g. -330 gives "GMT-05:30" and -19800000
        // ms.
        final int minutes = (short) offsetMinutes;
        final int abs = Math.abs(minutes);
        final String id = String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
        return new SimpleTimeZone(minutes * 60000, id);
    }

    /**
     * Reads the time in seconds, the zone offset in seconds as four signed bytes and the zone id.
     */
    public static BoltTimeInfo decodeTimeInfo(Decoder decoder) {
        final TimeInstant time = decoder.readDate();
        final int offsetSec = decoder.readInt();
        // An unknown id gives GMT; offsetSec is kept as read and not checked against this zone.
        final TimeZone timeZone = TimeZone.getTimeZone(decoder.readString());
        return new BoltTimeInfo(time, timeZone, offsetSec);
    }
}
