/*
 * Thin wrapper around one native widget pointer handed out by the watchface configuration. It has
 * no create or destroy step of its own, and each accessor forwards mCObj to a native call. The
 * nested CruxBoltWatchfaceWidgetType holds the integer widget codes, the VALUES list that the
 * configuration's clean pass enforces, and a code-to-name mapping used in log messages.
 */
package com.ralrevio.crux.product_specific.bolt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;
import app.logging.TagLogger;

public class CruxBoltWatchfaceWidget {

    public static class CruxBoltWatchfaceWidgetType {

        public static final int NONE = 0;
        public static final int WORLD_CLOCK = 1;
        public static final int STEP_COUNT = 2;
        public static final int DISTANCE = 3;
        public static final int CALORIES = 4;
        public static final int WEEKLY_ACTIVE_TIME = 5;
        public static final int BATTERY = 6;
        public static final int NEXT = 7;


        /**
         * Lists the types the configuration keeps exactly one of; NONE and NEXT are deliberately
         * absent, so clean never adds them and isValid rejects them.
         */
        public static final int[] VALUES = new int[]{
                WORLD_CLOCK,
                STEP_COUNT,
                DISTANCE,
                CALORIES,
                WEEKLY_ACTIVE_TIME,
                BATTERY,
        };

        /**
         * Returns true only for codes in VALUES, so 0 (NONE) and 7 (NEXT) return false even though
         * toString names them.
         */
        public static boolean isValid(int widgetType) {
            for (int value : VALUES) {
                if (value == widgetType) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Maps every declared code, including NONE and NEXT, to its name. Any other value, such as
         * 8, is passed to TagLogger.logStatic and yields "ERR".
         */
        public static String toString(int widgetType) {
            switch (widgetType) {
                case CruxBoltWatchfaceWidgetType.WORLD_CLOCK:
                    return "WORLD_CLOCK";
                case CruxBoltWatchfaceWidgetType.STEP_COUNT:
                    return "STEP_COUNT";
                case CruxBoltWatchfaceWidgetType.CALORIES:
                    return "CALORIES";
                case CruxBoltWatchfaceWidgetType.DISTANCE:
                    return "DISTANCE";
                case CruxBoltWatchfaceWidgetType.WEEKLY_ACTIVE_TIME:
                    return "WEEKLY_ACTIVE_TIME";
                case CruxBoltWatchfaceWidgetType.BATTERY:
                    return "BATTERY";
                case CruxBoltWatchfaceWidgetType.NEXT:
                    return "NEXT";
                case CruxBoltWatchfaceWidgetType.NONE:
                    return "NONE";
            }
            TagLogger.logStatic(widgetType);
            return "ERR";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceWidgetTypeEnum {}
    }

    private static final String TAG = "CruxBoltWatchfaceWidget";
    private final static TagLogger LOG = new TagLogger(TAG);
    /**
     * Native pointer fixed at construction; this class never frees it.
     */
    private final long mCObj;

    public CruxBoltWatchfaceWidget(long cObj) {
        mCObj = cObj;
    }

    /**
     * Returns the same pointer that every native call in this class receives.
     */
    public long getPrefsPtr() {
        return mCObj;
    }

    public int getTimezoneOffsetSec() {
        return get_timezone_offset_sec(mCObj);
    }

    public String getTitle() {
        String title = get_title(mCObj);
        // An empty native title is reported as null, so callers test for null rather than for an
        // empty string.
        return title.isEmpty() ? null : title;
    }


    public int getWidgetType() {
        return get_widget_type(mCObj);
    }

    public boolean isEnabled() {
        return is_enabled(mCObj);
    }

    private native int get_timezone_offset_sec(long cObj);

    private native String get_title(long cObj);

    private native int get_widget_type(long cObj);


    private native boolean is_enabled(long prefsPtr);

    public void setEnabled(boolean enabled) {
        Logger.debug(TAG, "setEnabled", enabled);
        set_enabled(mCObj, enabled);
    }

    private native boolean set_enabled(long prefsPtr, boolean show);

    public boolean setTimezoneOffsetSec(int offsetSec) {
        Logger.debug(TAG, "setTimezoneOffsetSec", offsetSec);
        return set_timezone_offset_sec(mCObj, offsetSec);
    }

    private native boolean set_timezone_offset_sec(long mCObj, int timezone_offset_sec);

    public boolean setTitle(String title) {
        Logger.debug(TAG, "setTitle", title);
        return set_title(mCObj, title);
    }

    private native boolean set_title(long mCObj, String title);

    @Override
    public String toString() {
        // Shows the numeric widget type, not the name from CruxBoltWatchfaceWidgetType.toString.
        return "CruxBoltWatchfaceWidget [" + getWidgetType() + "]";
    }


}
