/*
 * Keeps the single calendar row with key 1 in static fields. loadSettings reads the row in one
 * query and fills defaults where the item lists hold -1. Each setter updates its field and then
 * writes that column straight back to the row. hasMapLinkInTitle and hasMapLinkInNotes parse the
 * cached lists as integer codes and look for MetricType4.MapLink. The getters return stored values
 * only after loadSettings has run.
 */
package com.lanteza.meter;

import java.util.Calendar;

final class CalendarSettings {

    //region private fields

    private static boolean allDayEnabled;
    private static int availability;
    private static String calendarTitle;
    private static int calendarType;
    private static int firstWeekday;
    private static String noteItems;
    private static boolean syncEnabled;
    private static String titleItems;

    //endregion

    //region properties

    static boolean isAllDayEnabled() {
        return allDayEnabled;
    }

    static boolean hasMapLinkInNotes() {
        // Returns true at the first code that maps to MapLink, and false when none does.
        boolean result = false;
        for (Integer value : AppUtils.parseIntList(getNoteItems())) {
            MetricType4 metricType = MetricType4.fromCode(value);
            if (metricType == MetricType4.MapLink) {
                result = true;
                break;
            }
        }
        return result;
    }

    static boolean hasMapLinkInTitle() {
        boolean result = false;
        // Same scan as hasMapLinkInNotes, over the title list.
        for (Integer value : AppUtils.parseIntList(getTitleItems())) {
            MetricType4 metricType = MetricType4.fromCode(value);
            if (metricType == MetricType4.MapLink) {
                result = true;
                break;
            }
        }

        return result;
    }

    //endregion

    //region public methods

    static boolean isFeatureEnabled(boolean value) {
        boolean result = false;
        // The result follows AppUtils.enabledFlag alone.
        if (AppUtils.enabledFlag) {
            result = true;
        }

        return result;
    }

    static void loadSettings() {
        AppLog.logMessage("CalendarSettings init");

        // load settings
        SqlStatement query = new SqlStatement("SELECT syncEnabled, calendarTitle, calendarType, titleItems, noteItems, allDayEnabled, availability, firstWeekday FROM calendar WHERE key=1");
        query.step();

        // The getters consume columns in the order of the SELECT list, so the query and this
        // sequence must change together.
        syncEnabled = query.getBoolean();
        calendarTitle = query.getString();
        calendarType = query.getInt();
        titleItems = query.getString();
        noteItems = query.getString();
        allDayEnabled = query.getBoolean();
        availability = query.getInt();
        firstWeekday = query.getInt();

        query.close();

        // -1 marks an unset title list. The default goes through setTitleItems, which writes it to
        // the row as well.
        if (titleItems.equals("-1")) {
            setTitleItems(MetricType4.toCsv(
                    MetricType4.Activity,
                    MetricType4.RunTime,
                    MetricType4.Distance));
        }

        if (noteItems.equals("-1")) {
            // This default goes into noteItems and is written through to the database.
            noteItems = MetricType4.toCsv(
                    MetricType4.Route,
                    MetricType4.MapLink,
                    MetricType4.StoppedTime,
                    MetricType4.Distance,
                    MetricType4.AverageSpeedPace,
                    MetricType4.FastestSpeedPace,
                    MetricType4.FromAnyBMWTime,
                    MetricType4.Ascent,
                    MetricType4.Calories,
                    MetricType4.Notes);

            // The note default is written back, so later loads no longer see -1.
            query = new SqlStatement("UPDATE calendar SET noteItems=? WHERE key=1");
            query.bindString(noteItems);
            query.step();
            query.close();
        }
    }

    static void clearSettings() {
        // Only the string fields are cleared; the booleans and integers keep their values.
        calendarTitle = null;
        titleItems = null;
        noteItems = null;
    }

    static int getFirstWeekday() {
        int result = firstWeekday;
        // 0 means no weekday was chosen, and this reports Calendar.SUNDAY in that case.
        // getStoredFirstWeekday returns the raw 0 so callers can tell the difference.
        if (result == 0) {
            result = Calendar.SUNDAY;
        }

        return result;
    }

    static int getStoredFirstWeekday() {
        return firstWeekday;
    }

    static String getNoteItems() {
        return noteItems;
    }

    static void setAllDayEnabled(boolean value) {
        // Each setter updates the cached field before writing, so the getters reflect the new
        // value right away.
        allDayEnabled = value;

        SqlStatement query = new SqlStatement("UPDATE calendar SET allDayEnabled=? WHERE key=1");
        query.bindBoolean(allDayEnabled);
        query.step();
        query.close();
    }

    static void setFirstWeekday(int value) {
        firstWeekday = value;

        SqlStatement query = new SqlStatement("UPDATE calendar SET firstWeekday=? WHERE key=1");
        query.bindInt(firstWeekday);
        query.step();
        query.close();
    }

    static void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;

        SqlStatement query = new SqlStatement("UPDATE calendar SET syncEnabled=? WHERE key=1");
        query.bindBoolean(syncEnabled);
        query.step();
        query.close();
    }

    static void setTitleItems(String value) {
        titleItems = value;
        // null is stored as an empty string, both in the field and in the row.
        if (titleItems == null) {
            titleItems = "";
        }

        SqlStatement query = new SqlStatement("UPDATE calendar SET titleItems=? WHERE key=1");
        query.bindString(titleItems);
        query.step();
        query.close();
    }

    static boolean isSyncEnabled() {
        return syncEnabled;
    }

    static String getTitleItems() {
        return titleItems;
    }

    //endregion
}
