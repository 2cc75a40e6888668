/*
 * Shows an ActivityFragment for one summary activity id, taken from the launch intent. The
 * fragment goes into a full-size SafeFrameLayout whose generated id is the transaction's
 * container, and the title comes from ActivityFragment's prefs. SummaryArgs keeps the id under a
 * prefixed extra key, written by the launching caller and read back here through the Intent
 * constructor.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistorySummaryActivityActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		int vc_id = AppUtils.generateViewId();
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		SummaryArgs args = new SummaryArgs(getIntent());

		ActivityFragment.ActivityPrefs settings = new ActivityFragment.ActivityPrefs();
		// The id read from the intent is copied into the fragment's own prefs, so the fragment
		// gets it through its arguments bundle and not through the activity intent.
		settings.setSummaryActivityId(args.getSummaryActivityID());

		Fragment fragment = new ActivityFragment();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(ActivityFragment.ActivityPrefs.getSectionName());
	}

	static final class SummaryArgs extends ActivityIntentExtras {
		SummaryArgs() {
			super(RunHistorySummaryActivityActivity.class);
		}

		int getSummaryActivityID(){
			// Returns 0 if the intent has no summary activity id.
			return getIntent2().getIntExtra(prefixedKey("summaryActivityID"), 0);
		}

		void setSummaryActivityID(int trackID){
			getIntent2().putExtra(prefixedKey("summaryActivityID"), trackID);
		}

		SummaryArgs(Intent intent) {
			super(intent);
		}
	}
}
