package util;

public class VersionParser {

    /**
     * @return the code of a "major.minor.build" version, major * 1000000 + minor * 1000 + build,
     *         e.g. 1003025 for "1.3.25", or null if the version is not in that form
     */
    public static Integer parseVersionCode(String version) {
        if (version == null) {
            return null;
        }
        // split drops trailing empty parts, so "1.2.3." still gives 1002003, while "1.2" gives
        // null.
        final String[] parts = version.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            return Integer.parseInt(parts[0]) * 1000000 + Integer.parseInt(parts[1]) * 1000 + Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
