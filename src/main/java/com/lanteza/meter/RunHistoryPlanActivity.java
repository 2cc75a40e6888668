/*
 * Shows a PlanDetail fragment that fills the screen, passing it the plan id read from this
 * activity's launch intent. createContentView gives a full-size SafeFrameLayout a freshly
 * generated view id, and that same id is the container the fragment transaction replaces into.
 * PlanArgs reads and writes the launch extras: a caller builds it with the no-argument
 * constructor, and the activity reads it back through the Intent constructor.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryPlanActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		// The fragment's view is placed into the view that carries this id, so setId must happen
		// before the transaction is committed.
		int vc_id = AppUtils.generateViewId();
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		PlanArgs args = new PlanArgs(getIntent());
		PlanDetail.PlanPrefs settings = new PlanDetail.PlanPrefs();
		settings.setPlanId(args.getPlanID());
		Fragment fragment = new PlanDetail();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(PlanDetail.PlanPrefs.historyTitle());
	}

	static final class PlanArgs extends ActivityIntentExtras {
		PlanArgs() {
			super(RunHistoryPlanActivity.class);
		}

		int getPlanID(){
			// Returns 0 when the launch intent has no plan id.
			return getIntent2().getIntExtra(prefixedKey("planID"), 0);
		}

		void setPlanID(int planID){
			getIntent2().putExtra(prefixedKey("planID"), planID);
		}

		PlanArgs(Intent intent) {
			super(intent);
		}
	}
}
