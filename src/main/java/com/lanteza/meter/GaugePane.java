/*
 * Describes the Gauge pane. handle adds the pane's page code under "kStopwatchPaneID" after the
 * base class has encoded its own fields. toJson returns an object whose only key is paneID. The
 * pane reports itself unavailable and returns null for both its view and its animation arguments.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class GaugePane extends BasePane {
    @Override
    public void handle(JsonEncoder encoder) {
        super.handle(encoder);

        encoder.encodeInt(PageType.Gauge.getCode(), "kStopwatchPaneID");
    }

    @Override
    String getTitle() {
        return AppUtils.localize("Gauge");
    }

    @Override
    JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("paneID", "guage");
        } catch (JSONException ignored) {
        }

        return result;
    }

    @Override
    boolean isAvailable() {
        return false;
    }

    @Override
    View createView(Context c, ObservingFragment parent, FragmentManager fm) {
        return null;
    }

    @Override
    StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
        return null;
    }
}
