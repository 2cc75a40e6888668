/*
 * Shows a horizontal row of status icons for the enabled sensors, rebuilding the list from
 * StopwatchStatusIcons when certain notifications arrive or the view changes size. While attached
 * to a window, one listener subscribes to the names in notificationNames plus a background-change
 * notification; on detach it drops all of its subscriptions. refreshIcons replaces child views
 * only when the sensor types differ from the last list. createIcon reuses cached views per sensor
 * type, so the tint chosen when an icon is created stays until rebuildIcons clears the cache.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class IconStripView extends LinearLayout {

    //region private fields

    private final Set<String> notificationNames = new HashSet<>(Arrays.asList(
            "StopwatchStatusChangedNotification",
            "DeviceSubsystemStateChangedNotification",
            "DeviceConnectionStateChangedNotification",
            "DeviceAddedNotification",
            "StravaLoggedInNotification",
            "SettingsOfflineChangedNotification",
            "SettingsStopDetectionChangedNotification",
            "SettingsUseIndoorsChangedNotification",
            "SettingsUseStepsChangedNotification",
            "SettingsUseStepDistanceChangedNotification"
    ));

    /**
     * Width allowed per icon, in the same units as getWidth. For example, a strip 130 wide fits
     * floor(130 / 20) = 6 icons.
     */
    private final double itemWidth = 20;

    /**
     * The context is held weakly; once it is gone, createIcon makes no new icons.
     */
    private WeakReference<Context> contextRef;
    /**
     * Keyed by sensor type, so each type has at most one view, reused across refreshes.
     */
    private Map<IntegrationType, View> viewCache;
    private ArrayList<SensorBase> currentItems;
    /**
     * Non-null only while the view is attached to a window.
     */
    private ValueSink listener;

    //endregion

    //region properties

    private Context getStoredContext() {
        return contextRef != null ?
            contextRef.get() :
            null;
    }

    //endregion

    //region initialization

    IconStripView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        contextRef = new WeakReference<>(context);

        setOrientation(LinearLayout.HORIZONTAL);
        viewCache = new HashMap<>();

        //region subscribe to notifications when attached to window
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // A new listener is made on every attach. Names in the set trigger refreshIcons,
                // and the background change triggers rebuildIcons.
                listener = new ValueSink() {
                    @Override
                    public void put(String key, Object value) {
                        if (notificationNames.contains(key)) {
                            refreshIcons();
                        }
                        else if (key.equals("StopwatchSettingsStopwatchBackgroundChangedNotification")) {
                            rebuildIcons();
                        }
                    }
                };

                for (String notificationName : notificationNames) {
                    NotificationCenter.subscribe(notificationName, listener);
                }

                NotificationCenter.subscribe("StopwatchSettingsStopwatchBackgroundChangedNotification", listener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // unregister subscriptions
                if (listener != null) {
                    // unsubscribeAll removes every subscription of this listener at once,
                    // including the background one.
                    NotificationCenter.unsubscribeAll(listener);
                    listener = null;
                }
            }
        });
        //endregion

        refreshIcons();
    }

    //endregion

    //region private methods

    private void rebuildIcons() {
        // Cached views are discarded only in dark mode; otherwise nothing happens and existing
        // tints remain.
        if (AppUtils.isDarkMode()) {
            removeAllViews();
            viewCache.clear();
            currentItems = null;
            refreshIcons();
        }
    }

    private View createIcon(@NonNull final SensorBase item) {
        // A cached view is returned as is, without re-tinting.
        View result = viewCache.get(item.getSensorType());
        if (result != null) {
            return result;
        }

        String imageName = item.getName();
        if (imageName != null) {
            Drawable image = AppUtils.loadIcon(imageName);
            if (image != null) {
                Context contextValue = getStoredContext();
                if (contextValue != null) {
                    result = new ImageView(contextValue);

                    ImageView view = (ImageView) result;
                    view.setImageDrawable(image);
                    // gray50p applies only when the background is black and dark mode is on; every
                    // other case gets gray60p.
                    if (!StopwatchSettings.isBlackBackground() || !AppUtils.isDarkMode()) {
                        view.setColorFilter(Colors.gray60p);
                    } else {
                        view.setColorFilter(Colors.gray50p);
                    }
                    viewCache.put(item.getSensorType(), result);
                }
            }
        }

        // Returns null when the item has no name, no icon loads, or the context is gone. The
        // caller skips nulls.
        return result;
    }

    //endregion

    //region public methods

    boolean hasIcons() {
        return getChildCount() > 0;
    }

    void refreshIcons() {
        // The first call starts from an empty list, so any enabled icons count as a change.
        if (currentItems == null) {
            currentItems = new ArrayList<>();
        }

        double width = getWidth();
        int maxItems = Integer.MAX_VALUE;
        // Before layout the width is 0, so there is no limit, as in the call from init.
        if (width > 0 && width > itemWidth) {
            maxItems = (int) Math.floor(width / itemWidth);
        }

        ArrayList<SensorBase> newItems = StopwatchStatusIcons.getEnabledIcons(maxItems);
        // Lists are compared by count, then by sensor type position by position. The same types in
        // the same order keep the existing child views.
        boolean refreshNeeded = currentItems.size() != newItems.size();
        if (!refreshNeeded) {
            for (int i = 0, ilen = currentItems.size(); i < ilen; i++) {
                SensorBase oldValue = currentItems.get(i);
                SensorBase newValue = newItems.get(i);
                if (oldValue.getSensorType() != newValue.getSensorType()) {
                    refreshNeeded = true;
                    break;
                }
            }
        }

        if (refreshNeeded) {
            // clear the old icon images from the view
            removeAllViews();

            // create and add new icons
            currentItems = newItems;

            // Icons are added from last to first, so the last enabled item becomes the first
            // child.
            for (int i = currentItems.size() - 1; i >= 0; i--) {
                View icon = createIcon(currentItems.get(i));
                if (icon != null) {
                    addView(icon);
                }
            }
        }
    }

    //endregion

    //region overrides

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width can change maxItems, and with it the set of icons shown.
        refreshIcons();
    }

    //endregion
}
