/*
 * A simple pane filled with one solid theme colour, green by default. Its pane id and colour are
 * saved through a JsonEncoder and restored from an ObjectDecoder. Its JSON form holds only a fixed
 * pane id, and it is always available.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class TestPane extends BasePane {
	private ThemeColor backgroundColor;
	
	TestPane() {
		super();
		this.backgroundColor = ThemeColor.SystemGreen;
	}
	
	void setBackgroundColor(ThemeColor color) {
		backgroundColor = color;
	}
	
	@Override
	public void handle(JsonEncoder encoder) {
		super.handle(encoder);
		
		// The page type code and colour value are written after the base fields under these keys;
		// restoreState reads the colour back under the same key.
		encoder.encodeInt(PageType.Test.getCode(), "kStopwatchPaneID");
		encoder.encodeInt(backgroundColor.getValue(), "kBackgroundColor");
	}
	
	@Override
	public void restoreState(ObjectDecoder decoder) {
		super.restoreState(decoder);

		// Restores the colour from its stored integer; the page type key is not read here.
		backgroundColor = ThemeColor.fromValue(decoder.getInt("kBackgroundColor"));
	}
	
	@Override
	View createView(Context context, ObservingFragment observingFragment, FragmentManager fragmentManager) {
		final ColorStripView stripView = new ColorStripView(context);
		// One zone in the strip, so the whole view shows the pane's colour.
		stripView.addZone(backgroundColor);
		return stripView;
	}
	
	@Override
	String getTitle() {
		return AppUtils.localize("Test");
	}
	
	@Override
	StopwatchSettingsPaneActivity.PaneArgs getAnimation() {
		StopwatchSettingsPaneActivity.PaneArgs animation = new StopwatchSettingsPaneActivity.PaneArgs();
		animation.setPaneTitle(AppUtils.localize("Test"));
		return animation;
	}

	@Override
	JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			// Only the pane id goes into the JSON; the colour is not included, and if the put
			// fails the object is returned empty.
			object.put("paneID", "test");
		} catch (JSONException exception) {
			// Ignore.
		}
		return object;
	}

	@Override
	boolean isAvailable() {
		return true;
	}
}
