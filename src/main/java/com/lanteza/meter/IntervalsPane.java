/*
 * A pane wrapping an ActivityStatsList for laps and intervals. createView builds the list, the
 * request methods start or stop its model updates, and releaseView stops it and drops it. Every
 * request method does nothing while no view exists, that is, before createView or after
 * releaseView.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class IntervalsPane extends BasePane {

    private ActivityStatsList intervalsView;

    //region method overrides

    @Override
    void releaseView() {
        // The list is stopped before its reference is dropped.
        if (intervalsView != null) {
            intervalsView.onStop();
        }
        intervalsView = null;
    }

    @Override
    public void handle(JsonEncoder encoder) {
        super.handle(encoder);

        // The pane is identified by the code of PageType.Intervals under this key.
        encoder.encodeInt(PageType.Intervals.getCode(),"kStopwatchPaneID");
    }

    @Override
    Integer getPreferredWidth() {
        return StopwatchSettings.isBlackBackground() ?
                Colors.blackOpaque :
                Colors.whiteOpaque2;
    }

    @Override
    View createView(Context context, ObservingFragment fragment, FragmentManager fm) {
        // -1 and the background flag are passed to the list as they stand.
        intervalsView = new ActivityStatsList(context, -1, StopwatchSettings.isBlackBackground());
        return intervalsView.asView();
    }

    @Override
    String getTitle() {
        return AppUtils.localize("LapsIntervalsTitle");
    }

    @Override
    String getKey() {
        return AppUtils.localize("LapsIntervalsTitle");
    }

    @Override
    void requestContinuous() {
        if (intervalsView != null) {
            // true asks for continuous updates, and requestOnce passes false for a single update.
            intervalsView.startModelUpdates(true);
        }
    }

    @Override
    void requestOnce() {
        if (intervalsView != null) {
            intervalsView.startModelUpdates(false);
        }
    }

    @Override
    void requestOnlyOnce() {
        // Once isActionDone reports true, further calls skip the update.
        if (!isActionDone()) {
            requestOnce();
        }
    }

    @Override
    void requestStop() {
        if (intervalsView != null) {
            intervalsView.stopModelTimer();
        }
    }

    @Override
    StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
        StopwatchSettingsPaneActivity.PaneArgs args = new StopwatchSettingsPaneActivity.PaneArgs();
        args.setPaneTitle(AppUtils.localize("LapsIntervalsTitle"));
        return args;
    }

    @Override
    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // This put takes a non-null string key and value, so the ignored JSONException does
            // not arise here.
            result.put("paneID", "intervals");
        } catch (JSONException ignored) {
        }

        return result;
    }

    @Override
    boolean isAvailable() {
        return true;
    }

    //endregion
}
