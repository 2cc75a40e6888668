/*
 * Shows a CsvExportFragment2 for the activity id carried in the launch intent. A full-size
 * SafeFrameLayout gets a generated id, and the fragment transaction replaces into that id.
 * ActivitiesArgs is the typed accessor for the launch extra: a caller uses the no-argument
 * constructor and setActivityID, and the activity reads it back through the Intent constructor.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunSummariesActivitiesActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		int vc_id = AppUtils.generateViewId();
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		ActivitiesArgs args = new ActivitiesArgs(getIntent());
		CsvExportFragment2.ActivityArgs settings = new CsvExportFragment2.ActivityArgs();
		// The id is handed on through CsvExportFragment2's own ActivityArgs, so the fragment reads
		// it from its arguments bundle.
		settings.setActivityId(args.getActivityID());
		Fragment fragment = new CsvExportFragment2();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(ActivityDetailFragment.ActivityPrefs.getPrefsName());
	}

	static final class ActivitiesArgs extends ActivityIntentExtras {
		ActivitiesArgs() {
			super(RunSummariesActivitiesActivity.class);
		}

		int getActivityID(){
			// Returns 0 when no activity id was supplied.
			return getIntent2().getIntExtra(prefixedKey("activityID"), 0);
		}

		void setActivityID(int activityID){
			getIntent2().putExtra(prefixedKey("activityID"), activityID);
		}

		ActivitiesArgs(Intent intent) {
			super(intent);
		}
	}
}
