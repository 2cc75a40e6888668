/*
 * Shows a RouteCsvFragment for one route id from the launch intent, inside a full-size
 * SafeFrameLayout. The layout's generated id is the container of the fragment transaction.
 * RoutesArgs stores the route id under a prefixed extra key: a caller fills it through the
 * no-argument constructor, and the activity reads it through the Intent constructor.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunSummariesRoutesActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		int vc_id = AppUtils.generateViewId();
		// The id has to be on the container before replace runs, since the fragment's view is
		// attached to the view with this id.
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		RoutesArgs args = new RoutesArgs(getIntent());
		RouteCsvFragment.RouteCsvArgs settings = new RouteCsvFragment.RouteCsvArgs();
		settings.setRouteId(args.getRouteID());
		Fragment fragment = new RouteCsvFragment();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(RouteCsvExportFragment.RouteSettings.getHistoryTitle());
	}

	static final class RoutesArgs extends ActivityIntentExtras {
		RoutesArgs() {
			super(RunSummariesRoutesActivity.class);
		}

		int getRouteID(){
			// Gives -2 when the launch intent has no route id.
			return getIntent2().getIntExtra(prefixedKey("routeID"), -2);
		}

		void setRouteID(int routeID){
			getIntent2().putExtra(prefixedKey("routeID"), routeID);
		}

		RoutesArgs(Intent intent) {
			super(intent);
		}
	}
}
