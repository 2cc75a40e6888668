/*
 * Maps system string ids to fixed names and resolves a name back to its id. stringIdForName walks
 * the ids array in order, asks the private stringNameForId for each name, and compares both sides
 * lowercased in the US locale and trimmed. Every id in the array has a case in the switch, so the
 * lookup never sees the empty fallback name. A key that matches nothing returns 0, the same id
 * that "UNKNOWN" maps to.
 */
package app.display;

import app.logging.TagLogger;
import java.util.Locale;

class SystemStringNames {
  /**
   * The order only sets the search order: 45 sits after 11, and 241 and 242 follow 72. Because the
   * names are distinct, the order does not change which id a name resolves to. 0 comes last, so a
   * key of "unknown" resolves to 0 either way.
   */
  public static final int ids[] = {
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 45, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
    31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
    61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 241, 242,

    0 // 0 stands for unknown
  };

  /**
   * Rebuilds each name on every call, so a lookup runs one switch per entry up to the match.
   * Locale.US keeps case mapping independent of the device locale, and a null key throws
   * NullPointerException.
   */
  public static int stringIdForName(final String key) {
    for (final int id : ids) {
      String name = stringNameForId(id);
      // Trimming both sides lets "systemStringInitialInform" match id 51 and
      // "systemStringApplicationName" match id 242, even though those stored names end with a
      // space.
      if (name.toLowerCase(Locale.US).trim().equals(key.toLowerCase(Locale.US).trim())) {
        return id;
      }
    }
    return 0;
  }

  /**
   * Returns the name for a known id, "UNKNOWN" for 0, and an empty string for anything else.
   */
  private static String stringNameForId(final int id) {
    switch (id) {
      case 1:
        return "systemStringStartupCopyright";
      case 2:
        return "systemStringStartupRights";
      case 3:
        return "systemStringInitialURL";
      case 4:
        return "systemStringSearchInform";
      case 5:
        return "systemStringFactoryResetAsk";
      case 6:
        return "systemStringAlertConnectionFoundInform";
      case 7:
        return "systemStringAlertConnectionLostInform";
      case 8:
        return "systemStringSyncInform";
      case 9:
        return "systemStringSoftwareUpdateInform";
      case 10:
        return "systemStringAlertBatteryLowInform";
      case 11:
        return "systemStringAlertAutoPowerDownTap";
      // Ids 12 to 18 are full weekday names and 19 to 25 are abbreviated ones, both running Sunday
      // to Saturday; 26 to 37 are month abbreviations, January to December.
      case 12:
        return "systemStringCalendarDayOfWeekFullSun";
      case 13:
        return "systemStringCalendarDayOfWeekFullMon";
      case 14:
        return "systemStringCalendarDayOfWeekFullTue";
      case 15:
        return "systemStringCalendarDayOfWeekFullWed";
      case 16:
        return "systemStringCalendarDayOfWeekFullThu";
      case 17:
        return "systemStringCalendarDayOfWeekFullFri";
      case 18:
        return "systemStringCalendarDayOfWeekFullSat";
      case 19:
        return "systemStringCalendarDayOfWeekAbbrSun";
      case 20:
        return "systemStringCalendarDayOfWeekAbbrMon";
      case 21:
        return "systemStringCalendarDayOfWeekAbbrTue";
      case 22:
        return "systemStringCalendarDayOfWeekAbbrWed";
      case 23:
        return "systemStringCalendarDayOfWeekAbbrThu";
      case 24:
        return "systemStringCalendarDayOfWeekAbbrFri";
      case 25:
        return "systemStringCalendarDayOfWeekAbbrSat";
      case 26:
        return "systemStringCalendarMonthAbbrJan";
      case 27:
        return "systemStringCalendarMonthAbbrFeb";
      case 28:
        return "systemStringCalendarMonthAbbrMar";
      case 29:
        return "systemStringCalendarMonthAbbrApr";
      case 30:
        return "systemStringCalendarMonthAbbrMay";
      case 31:
        return "systemStringCalendarMonthAbbrJun";
      case 32:
        return "systemStringCalendarMonthAbbrJul";
      case 33:
        return "systemStringCalendarMonthAbbrAug";
      case 34:
        return "systemStringCalendarMonthAbbrSep";
      case 35:
        return "systemStringCalendarMonthAbbrOct";
      case 36:
        return "systemStringCalendarMonthAbbrNov";
      case 37:
        return "systemStringCalendarMonthAbbrDec";
      case 38:
        return "systemStringTotalWeeklyVariableName";
      case 39:
        return "systemStringTotalWeeklyVariableValue";
      case 40:
        return "systemStringTotalWeeklyVariableUnits";
      case 41:
        return "systemStringLanguageLocale";
      case 42:
        return "systemStringLanguageName";
      case 43:
        return "systemStringDeviceSerialNumber";
      case 44:
        return "systemStringSoftwareVersion";
      // 45 is listed out of numeric order in ids, right after 11, beside the other auto power down
      // string.
      case 45:
        return "systemStringAlertAutoPowerDownInform";
      case 46:
        return "systemStringSystemTime";
      case 47:
        return "systemStringSystemDate";
      case 48:
        return "systemStringSoftwareUpdateSuccessfulInform";
      case 49:
        return "systemStringSoftwareUpdateFailedInform";
      case 50:
        return "systemStringAlertCloseInstruct";
      case 51:
        return "systemStringInitialInform ";
      case 52:
        return "systemStringGoal";
      case 53:
        return "systemStringWeekAverge";
      case 54:
        return "systemStringMeasurementSteps";
      case 55:
        return "systemStringMeasurementMeters";
      case 56:
        return "systemStringMeasurementMeterAbbrU";
      case 57:
        return "systemStringMeasurementMeterAbbrL";
      case 58:
        return "systemStringMeasurementKilometers";
      case 59:
        return "systemStringMeasurementKilometerAbbrU";
      case 60:
        return "systemStringMeasurementKilometerAbbrL";
      case 61:
        return "systemStringMeasurementFeet";
      case 62:
        return "systemStringMeasurementFeetAbbr";
      case 63:
        return "systemStringMeasurementMile";
      case 64:
        return "systemStringMeasurementMileAbbr";
      case 65:
        return "systemStringMeasurementCalories";
      case 66:
        return "systemStringMeasurementSleep";
      case 67:
        return "systemStringMeasurementTotal";
      case 68:
        return "systemStringMeasurementLap";
      case 69:
        return "systemStringActivitySavingInform";
      case 70:
        return "systemStringInstructTap";
      case 71:
        return "systemStringContinueAsk";
      case 72:
        return "systemStringMeasurementHours";
      // 241 and 242 stand apart from the 1 to 72 run, and both are included in ids so they can be
      // looked up by name.
      case 241:
        return "systemStringMobileDeviceName";
      case 242:
        return "systemStringApplicationName ";

      case 0:
        return "UNKNOWN";
    }
    // Only ids missing from the switch reach here; they are logged and get an empty name, which
    // none of the ids in the array produce.
    TagLogger.logStatic(id);
    return "";
  }
}
