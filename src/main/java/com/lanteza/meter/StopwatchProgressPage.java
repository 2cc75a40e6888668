/*
 * Collapsible stopwatch pane showing an ActivityStatsView, with priority 1, and reported as
 * unavailable. handle encodes it as the Progress page code under "kStopwatchPaneID", and toJson
 * writes it as paneID "progress".
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class StopwatchProgressPage extends BasePane {

	// BasePane //////////////////////////////////////////////////

	@Override
	boolean isCollapsible() {
		return true;
	}

	@Override
	public void handle(JsonEncoder encoder) {
		super.handle(encoder);

		encoder.encodeInt(PageType.Progress.getCode(), "kStopwatchPaneID");
	}

	@Override
	View createView(Context c, ObservingFragment parent, FragmentManager mgr) {
		return new ActivityStatsView(c);
	}

	@Override
	String getTitle() {
		return AppUtils.localize("StopwatchPageNameProgress");
	}

	@Override
	int getPriority() {
		return 1;
	}

	@Override
	JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// A JSONException from put is ignored, and the object is returned either way.
		try {
			obj.put("paneID", "progress");
		}
		catch (JSONException e) {}

		return obj;
	}

	@Override
	boolean isAvailable() {
		return false;
	}

}
