/*
 * Workout page in the stopwatch pane set, shown as an overlay whose view is an ActivityPagerView
 * given the fragment manager. It encodes its page type code under kStopwatchPaneID on top of the
 * superclass fields. It serializes to JSON as paneID "workout", and isAvailable returns false.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class StopwatchWorkoutPage extends BasePane
{
    @Override
    public void handle(JsonEncoder encoder)
    {
        super.handle(encoder);
        encoder.encodeInt(PageType.Workout.getCode(), "kStopwatchPaneID");
    }

    @Override
    int getPriority()
    {
        return 1;
    }

    @Override
    View createView(Context context, ObservingFragment fragment, FragmentManager fm)
    {
        final ActivityPagerView view = new ActivityPagerView(context);
        view.setFragmentManager(fm);
        return view;
    }

    @Override
    boolean isOverlay()
    {
        return true;
    }

    @Override
    String getTitle()
    {
        return AppUtils.localize("StopwatchPageNameWorkout");
    }

    @Override
    JSONObject toJson()
    {
        final JSONObject result = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, and neither can occur
        // with these literals.
        try {
            result.put("paneID", "workout");
        }
        catch (JSONException e) {
            // Ignore
        }
        return result;
    }

    @Override
    boolean isAvailable()
    {
        return false;
    }
}
