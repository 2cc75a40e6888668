/*
 * Fragment whose content is a WorkoutPlanPane bound to an Activity2. The setters keep their values
 * in fields and forward them to the pane only once it exists. onCreateView creates the pane and
 * then replays the stored listener and Activity2, so calls made before or after view creation both
 * take effect.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shoes screen content fragment
 */
public final class ShoesFragment extends ObservingFragment {
	// State
	private WorkoutPlanPane view;
	private WorkoutPlanPane.PlanPaneListener listener;
	private Activity2 shoes;

	void setShoes(Activity2 shoes) {
		this.shoes = shoes;
		WorkoutPlanPane pane = view;
		if (pane != null) {
			pane.bind(shoes);
		}
	}

	/**
	 * Unlike the other setters, the value is not kept, so it only reaches a pane that already
	 * exists.
	 */
	void setShowHeader(boolean value) {
		WorkoutPlanPane pane = view;
		if (pane != null) {
			pane.setCheckVisible(value);
		}
	}

	void setListener(WorkoutPlanPane.PlanPaneListener value) {
		listener = value;
		WorkoutPlanPane pane = view;
		if (pane != null) {
			pane.setListener(value);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new WorkoutPlanPane(getActivityContext());
		// A listener or shoes stored before the view existed are applied to the new pane.
		if (listener != null) {
			view.setListener(listener);
		}
		if (shoes != null) {
			view.bind(shoes);
		}
		return view;
	}
}
