/*
 * Maps system sound ids to fixed names and back, matching names case-insensitively after trimming.
 */
package app.display;

import app.logging.TagLogger;
import java.util.Locale;

class SystemSoundNames {
  public static final int ids[] = {

    1,
    2,
    3,
    4,
    5,

    0 // 0 stands for unknown
  };

  /**
   * Scans ids in order and returns 0 when nothing matches, which is also the id for "UNKNOWN"; a
   * null key throws NullPointerException.
   */
  public static int soundIdForName(final String key) {
    for (final int id : ids) {
      String name = soundNameForId(id);
      if (name.toLowerCase(Locale.US).trim().equals(key.toLowerCase(Locale.US).trim())) {
        return id;
      }
    }

    return 0;
  }

  public static String soundNameForId(final int id) {
    switch (id) {
      case 1:
        return "systemSoundPowerOn";
      case 2:
        return "systemSoundPowerOff";
      case 3:
        return "systemSoundButton";
      case 4:
        return "systemSoundNotApplicable";
      case 5:
        return "systemSoundAlertDefault";

      case 0:
        return "UNKNOWN";
    }

    // Only ids missing from the switch reach here; they are logged and get an empty name.
    TagLogger.logStatic(id);
    return "";
  }
}
