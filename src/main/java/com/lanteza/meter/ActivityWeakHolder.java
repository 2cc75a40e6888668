/*
 * Keeps an activity only through a weak reference, so holding this object does not keep the
 * activity alive, alongside the PromoStage listener given at construction; subclasses get SidePane
 * lists from getItems.
 */
package com.lanteza.meter;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

abstract class ActivityWeakHolder {
	private final WeakReference<Activity> activityRef;
	private final PromoStage listener;

	ActivityWeakHolder(Activity activity, PromoStage searchingListener) {
		this.activityRef = new WeakReference<>(activity);
		listener = searchingListener;
	}
	
	ArrayList<SidePane> getItems() {
		ArrayList<SidePane> panes = new ArrayList<SidePane>();
		
		for (SidePane pane: panes) {
			pane.onDestroy();
		}

		return panes;
	}
}
