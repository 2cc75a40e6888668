/*
 * Hosts a SelectRouteFragment for choosing a route, set up from extras on the launch intent.
 * RouteSelectArgs is what a caller fills before launching: a preselected route id, two flags
 * saying whether the choice should become the selected route or the default route, a run id the
 * route is to be set for, and the modal flag it inherits. createContentView copies each of these
 * into the fragment's RouteSelectionPrefs, then places the fragment in a full-size SafeFrameLayout
 * whose generated id is the transaction container. SelectedRouteArgs reads and writes a
 * selectedRouteID extra on the intent that getIntent3 supplies.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class SelectRouteActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		int vc_id = AppUtils.generateViewId();
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		RouteSelectArgs args = new RouteSelectArgs(getIntent());
		SelectRouteFragment.RouteSelectionPrefs settings = new SelectRouteFragment.RouteSelectionPrefs();
		settings.setSelectedRouteID(args.getSelectedRouteID());

		// getSelectedRoute and getDefaultRoute return the boolean setSelectedRoute and
		// setDefaultRoute flags, not route ids. The id comes only from getSelectedRouteID.
		settings.setSetSelectedRoute(args.getSelectedRoute());
		settings.setSetDefaultRoute(args.getDefaultRoute());
		settings.setRouteForRunID(args.getRouteForRunID());
		// isModal is inherited from ActivityIntentExtras and is passed through unchanged.
		settings.setModal(args.isModal());


		Fragment fragment = new SelectRouteFragment();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();

		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(AppUtils.localize("SelectRoute"));
	}


	/**
	 * Works on the intent that getIntent3 supplies, not on this activity's launch intent. The
	 * no-argument constructor is for writing the id, and the Intent constructor is for reading one
	 * back.
	 */
	static final class SelectedRouteArgs extends AppIntentHelper {
		SelectedRouteArgs() {}

		int getSelectedRouteID(){
			// Returns -2 when the extra is missing.
			return getIntent3().getIntExtra(prefixedKey("selectedRouteID"), -2);
		}

		void setSelectedRouteID(int pathID){
			getIntent3().putExtra(prefixedKey("selectedRouteID"), pathID);
		}

		SelectedRouteArgs(Intent intent) {
			super(intent);
		}
	}

	static final class RouteSelectArgs extends ActivityIntentExtras {
		RouteSelectArgs() {
			super(SelectRouteActivity.class);
		}

		int getSelectedRouteID(){
			// If the caller left an extra unset, the defaults are -2 for the route id, false for
			// both flags and -1 for the run id.
			return getIntent2().getIntExtra(prefixedKey("selectedRouteID"), -2);
		}
		boolean getDefaultRoute(){
			return getIntent2().getBooleanExtra(prefixedKey("setDefaultRoute"), false);
		}

		int getRouteForRunID(){
			return getIntent2().getIntExtra(prefixedKey("setRouteForRunID"), -1);
		}

		boolean getSelectedRoute(){
			return getIntent2().getBooleanExtra(prefixedKey("setSelectedRoute"), false);
		}

		void setSelectedRouteID(int routeID){
			getIntent2().putExtra(prefixedKey("selectedRouteID"), routeID);
		}

		void setDefaultRoute(boolean setDefaultRoute){
			getIntent2().putExtra(prefixedKey("setDefaultRoute"), setDefaultRoute);
		}
		void setRouteForRunID(int runID){
			getIntent2().putExtra(prefixedKey("setRouteForRunID"), runID);
		}
		void setSelectedRoute(boolean setSelectedPath){
			getIntent2().putExtra(prefixedKey("setSelectedRoute"), setSelectedPath);
		}

		RouteSelectArgs(Intent intent) {
			super(intent);
		}
	}
}
