/*
 * Shows a RouteCsvExportFragment for one route, with the route id taken from the launch intent and
 * the title taken from the fragment's RouteSettings. A generated view id links the full-size
 * SafeFrameLayout to the fragment transaction that fills it. RouteArgs holds the route id under a
 * prefixed extra key: a caller fills it through the no-argument constructor, and createContentView
 * reads it through the Intent constructor.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryRouteActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		// The container must carry this id before the replace below, because the fragment manager
		// puts the fragment's view into the view with that id.
		int vc_id = AppUtils.generateViewId();
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		RouteArgs args = new RouteArgs(getIntent());
		RouteCsvExportFragment.RouteSettings settings = new RouteCsvExportFragment.RouteSettings();
		settings.setRouteId(args.getRouteID());
		Fragment fragment = new RouteCsvExportFragment();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(RouteCsvExportFragment.RouteSettings.getHistoryTitle());
	}

	static final class RouteArgs extends ActivityIntentExtras {
		RouteArgs() {
			super(RunHistoryRouteActivity.class);
		}

		int getRouteID(){
			// Yields -2 when the intent carries no route id.
			return getIntent2().getIntExtra(prefixedKey("routeID"), -2);
		}

		void setRouteID(int routeID){
			getIntent2().putExtra(prefixedKey("routeID"), routeID);
		}

		RouteArgs(Intent intent) {
			super(intent);
		}
	}
}
