/*
 * Wraps a native watchface configuration: every getter and setter forwards to a native call on
 * mCppObj, which the constructor sets through initCppObj(create_cpp_obj(...)) and onDestroyCppObj
 * releases. Widget wrappers are built from per-index native pointers and cached in mWidgets.
 * decode, encode and move drop that cache because each can change the native widget list. decode
 * (on success) and encode both run clean, which keeps one widget per type and adds every type from
 * CruxBoltWatchfaceWidgetType.VALUES that is absent. encode does not return its bytes directly; it
 * reads them back through CruxObject's response lookup after the native encode.
 */
package com.ralrevio.crux.product_specific.bolt;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

import app.logging.Logger;

import collections.ArrayQueue;

public class CruxBoltWatchfaceCfg extends CruxObject {

    private static final String TAG = "CruxBoltWatchfaceCfg";
    private native int get_widget_visibility(long ptr);
    private native boolean set_widget_visibility(long ptr, int visibility);

    private native void set_notif_badge_visible(long ptr, boolean visible);
    private native boolean is_notif_badge_visible(long ptr);


    private native int get_seconds_visibility(long ptr);
    private native boolean set_seconds_visibility(long ptr, int visibility);

    private native int get_date_visibility(long ptr);
    private native boolean set_date_visibility(long ptr, int visibility);

    private native int get_display_count(long ptr);
    private native boolean set_display_count(long ptr, int displayCount);

    private native int get_widget_count(long ptr);


    private native void move(long ptr, int fromIndex, int toIndex);

    /**
     * Gets the watchface type - see CruxBoltWatchfaceType
     */
    private native int get_type(long ptr);

    /**
     * Sets the watchface type - see CruxBoltWatchfaceType.
     */
    private native boolean set_type(long ptr, int type);

    private native long create_cpp_obj(boolean use_defaults);
    private native void destroy_cpp_obj(long ptr);
    private native void encode(long ptr);
    private native boolean decode(long ptr, byte[] data, int size);
    private native long get_widget(long ptr, int index);
    private native long add_widget_default(long ptr, int widget_type, boolean overwrite);

    private native void remove_widget_at(long ptr, int index);
    private native void set_widgets_per_page(long ptr, int widgets_per_page);
    /**
     * Lazily built list of widget wrappers; null means getWidgets must rebuild it from the native
     * list on its next call.
     */
    private ArrayQueue<CruxBoltWatchfaceWidget> mWidgets = null;

    public CruxBoltWatchfaceCfg(boolean use_defaults) {
        initCppObj(create_cpp_obj(use_defaults));
    }

    /**
     * Linear scan that returns the first widget whose type matches, or null when none does,
     * including for an empty list.
     */
    private static CruxBoltWatchfaceWidget findWidget(ArrayQueue<CruxBoltWatchfaceWidget> widgets, int widgetType) {
        for (CruxBoltWatchfaceWidget widget : widgets) {
            if (widget.getWidgetType() == widgetType) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Normalises the native widget list so each type in VALUES appears exactly once. Each pass
     * removes at most one duplicate and then restarts from index 0, because removal shifts the
     * later indexes. Example: [STEP_COUNT, BATTERY, STEP_COUNT] loses index 2 on the first pass.
     * The second pass finds no duplicate, so WORLD_CLOCK, DISTANCE, CALORIES and
     * WEEKLY_ACTIVE_TIME are then added in VALUES order. An empty native list gets all six types
     * added.
     */
    private void clean() {
        Set<Integer> typesFound = new HashSet<>();
        while (true) {
            int modCount = 0;

            // Remove one duplicate widget at a time, then rescan from the start
            int widgetCount =   get_widget_count(mCppObj);

            // The native list is read fresh on each pass, so widgetCount reflects the previous
            // removal.
            for (int i = 0; i < widgetCount; i++) {
                long cWidget = get_widget(mCppObj, i);
                CruxBoltWatchfaceWidget widget = new CruxBoltWatchfaceWidget(cWidget);
                int widgetType = widget.getWidgetType();
                String widgetTypeStr = CruxBoltWatchfaceWidgetType.toString(widgetType);
                Logger.debug(TAG, "clean checking widgetType", widgetTypeStr, "at", i);
                if (typesFound.contains(widgetType)) {
                    Logger.warning(TAG, "clean duplicate widgetType", widgetTypeStr, "at", i);
                    removeWidgetAt(i);
                    // The next pass rebuilds the set from scratch; without the clear, types seen
                    // before the removal would be flagged as duplicates of themselves.
                    typesFound.clear();
                    modCount++;
                    break;
                } else {
                    typesFound.add(widgetType);
                }
            }

            // Reached only after a full pass with no removal, so typesFound now holds exactly the
            // types present in the native list.
            if (modCount == 0) {

                // Add any missing widgets
                for (int widgetType : CruxBoltWatchfaceWidgetType.VALUES) {
                    if (!typesFound.contains(widgetType)) {
                        String widgetTypeStr = CruxBoltWatchfaceWidgetType.toString(widgetType);
                        Logger.info(TAG, "clean adding missing widgetType", widgetTypeStr);

                        // The result of add_widget_default is ignored, and overwrite is false.
                        // Types outside VALUES, such as NONE or NEXT, are never added here.
                        add_widget_default(mCppObj, widgetType,  false);
                    }



                }

                break;
            }

        }

    }



    /**
     * Does not clear mWidgets itself; decode and encode, the callers of clean, clear it
     * afterwards.
     */
    private void removeWidgetAt(int widgetIndex) {
        remove_widget_at(mCppObj, widgetIndex);
    }

    /**
     * Normalisation runs only when the native decode reports success. The cache is dropped either
     * way, since even a failed decode may have touched the native list. A null array throws
     * NullPointerException when its length is read.
     */
    public boolean decode(byte[] writeValue) {
        boolean result = decode(mCppObj, writeValue, writeValue.length);

        if (result) {
            clean();
        }

        mWidgets = null;


        return result;
    }



    public byte[] encode() {
        // clean can add or remove widgets, so the cached list is dropped and rebuilt on next use.
        clean();
        mWidgets = null;
        encode(mCppObj);

        // Response index 0 carries the output of the native encode. A missing response or array is
        // logged, and null is returned instead of bytes.
        CruxObject.CruxResponse response = getCruxResponse(0);
        if (response == null) {
            Logger.info(TAG, "encode no CruxResponse");
            return null;
        }

        CruxObject.CruxResponseArray array = response.getArray("");
        if (array == null) {
            Logger.info(TAG, "encode no CruxResponseArray");
            return null;
        }
        return array.asByteArray();
    }


    public int getDisplayCount() {
        return get_display_count(mCppObj);
    }


    public int getVisibilityDate() {
        return get_date_visibility(mCppObj);
    }

    public int getVisibilitySeconds() {
        return get_seconds_visibility(mCppObj);
    }

    public int getVisibilityWidgets() {
        return get_widget_visibility(mCppObj);
    }


    public int getWatchfaceType() {
        return get_type(mCppObj);
    }

    /**
     * Because clean leaves at most one widget per type, the first match is the only one after a
     * decode or encode. A missing type is logged, and null is returned.
     */
    public CruxBoltWatchfaceWidget getWidget(int widgetType) {
        CruxBoltWatchfaceWidget widget = findWidget(getWidgets(), widgetType);
        if (widget != null) {
            return widget;
        } else {
            Logger.warning(TAG, "getWidget widgetType not found", widgetType);
            return null;
        }
    }

    /**
     * Builds the list once from the native object and returns the same instance until decode,
     * encode or move clears it.
     */
    public ArrayQueue<CruxBoltWatchfaceWidget> getWidgets() {
        if (mWidgets == null) {
            mWidgets = new ArrayQueue<>();
            int widgetCount = get_widget_count(mCppObj);

            Logger.debug(TAG, "getWidgets", widgetCount);
            for (int i = 0; i < widgetCount; i++) {
                long widgetCPtr = get_widget(mCppObj, i);
                CruxBoltWatchfaceWidget widget = new CruxBoltWatchfaceWidget(widgetCPtr);
                mWidgets.add(widget);
                String widgetTypeStr = CruxBoltWatchfaceWidgetType.toString(widget.getWidgetType());
                Logger.debug(TAG, "getWidgets", i, widgetTypeStr);
            }
        }
        return mWidgets;
    }

    public boolean isNotifBadgeVisible() {
        return is_notif_badge_visible(mCppObj);
    }


    /**
     * The native list is reordered, so cached wrappers would be in the old order; clearing
     * mWidgets makes getWidgets rebuild in the new order.
     */
    public void move(int fromIndex, int toIndex) {
        move(mCppObj, fromIndex, toIndex);
        mWidgets = null;
    }



    @Override protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public boolean setDisplayCount(int displayCount) {
        return set_display_count(mCppObj, displayCount);
    }

    public void setNotifBadgeVisible(boolean visible) {
        set_notif_badge_visible(mCppObj, visible);
    }

    public boolean setVisibilityDate(int visibility) {
        return set_date_visibility(mCppObj, visibility);
    }

    public boolean setVisibilitySeconds(int visibility) {
        return set_seconds_visibility(mCppObj, visibility);
    }

    public boolean setVisibilityWidgets(int visibility) {
        return set_widget_visibility(mCppObj, visibility);
    }


    public boolean setWatchfaceType(int watchfaceType) {
        return set_type(mCppObj, watchfaceType);
    }


    public void setWidgetsPerPage(int widgetsPerPage) {
        set_widgets_per_page(mCppObj, widgetsPerPage);
    }

    @Override
    protected String TAG() {
        return TAG;
    }


    /**
     * Integer codes for setWatchfaceType and getWatchfaceType, as the javadoc on the native
     * get_type and set_type refers to.
     */
    public static class CruxBoltWatchfaceType {
        public static final int ANALOG_UTILITY = 0;
        public static final int ANALOG_SIMPLE = 1;
        public static final int DIGITAL_UTILITY = 2;
        public static final int DIGITAL_SIMPLE = 3;


        /**
         * SOURCE retention means the annotation is discarded at compile time and never appears in
         * class files.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceTypeEnum {}

    }

    /**
     * Controls when elements are visible.
     */
    public static class CruxBoltWatchfaceVisibility {
        public static final int NEVER = 0;
        public static final int BUTTON = 1;
        public static final int ALWAYS = 2;

        /**
         * Source-only marker, like CruxBoltWatchfaceTypeEnum; it has no runtime presence.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceVisibilityEnum {}

    }


}
