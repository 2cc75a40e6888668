/*
 * Describes the music pane: a selectable, available pane titled with the localized "Music" string.
 * Its pane arguments carry the same title, its JSON form is {"paneID":"music"}, and it creates no
 * view of its own.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class MusicPane extends BasePane {
    @Override
    public void handle(JsonEncoder enc) {
        // Writes the base pane's fields first, then adds PageType.Music's code under the key
        // "kStopwatchPaneID".
        super.handle(enc);
        enc.encodeInt(PageType.Music.getCode(), "kStopwatchPaneID");
    }

    @Override
    String getTitle() {
        return AppUtils.localize("Music");
    }

    @Override
    boolean isSelectable() {
        return true;
    }

    @Override
    StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
        StopwatchSettingsPaneActivity.PaneArgs args = new StopwatchSettingsPaneActivity.PaneArgs();
        args.setPaneTitle(AppUtils.localize("Music"));
        return args;
    }

    @Override
    boolean isAvailable() {
        return true;
    }

    @Override
    JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("paneID", "music");
        }
        catch (JSONException ignored) {
        }

        return result;
    }

    @Override
    View createView(Context ctx, ObservingFragment rootFragment, FragmentManager fragmentManager) {
        return null;
    }
}
