/*
 * Pane that shows split summaries through a LapSummaryBuilder. createView creates the builder and
 * keeps it, the request methods start or stop its updates, and releaseView stops it and drops the
 * reference. Each request method does nothing when no view exists. handle and toJson write the
 * pane's identifier, one as a code and one as the name "splits".
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class SplitsPane extends BasePane {
    private LapSummaryBuilder splitsView;

    SplitsPane() {
    }

    @Override
    void releaseView() {
        // The builder is stopped before the reference is dropped; after this the request methods
        // do nothing until createView runs again.
        if (this.splitsView != null) {
            this.splitsView.onStop();
        }
        this.splitsView = null;
    }

    @Override
    public void handle(JsonEncoder coder) {
        super.handle(coder);
        coder.encodeInt(PageType.Splits.getCode(), "kStopwatchPaneID");
    }

    @Override
    Integer getPreferredWidth() {
        return StopwatchSettings.isBlackBackground() ? Colors.blackOpaque : Colors.whiteOpaque2;
    }

    @Override
    View createView(Context context, ObservingFragment fragment, FragmentManager fragmentManager) {
        LapSummaryBuilder lapSummaryBuilder = new LapSummaryBuilder(context, -1, StopwatchSettings.isBlackBackground());
        this.splitsView = lapSummaryBuilder;
        return lapSummaryBuilder.getView();
    }

    @Override
    String getTitle() {
        return AppUtils.localize("SplitsTitle");
    }

    @Override
    String getKey() {
        // The key is the same localized string as the title, so it changes with the language
        // setting.
        return AppUtils.localize("SplitsTitle");
    }

    @Override
    boolean isAvailable() {
        return true;
    }

    @Override
    void requestContinuous() {
        if (this.splitsView != null) {
            this.splitsView.startModelUpdates(true);
        }
    }

    @Override
    void requestOnce() {
        if (this.splitsView != null) {
            this.splitsView.startModelUpdates(false);
        }
    }

    /**
     * Asks for one update only while isActionDone() is false; after that the call does nothing.
     */
    @Override
    void requestOnlyOnce() {
        if (!isActionDone()) {
            requestOnce();
        }
    }

    @Override
    void requestStop() {
        if (this.splitsView != null) {
            this.splitsView.stopModelTimer();
        }
    }

    @Override
    StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
        StopwatchSettingsPaneActivity.PaneArgs paneArgs = new StopwatchSettingsPaneActivity.PaneArgs();
        paneArgs.setPaneTitle(AppUtils.localize("SplitsTitle"));
        return paneArgs;
    }

    @Override
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A fixed non-null key cannot make put throw here, so the empty catch only satisfies
            // the checked exception.
            json.put("paneID", "splits");
        } catch (JSONException ignored) {
        }
        return json;
    }
}
