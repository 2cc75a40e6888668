/*
 * Shows an ExportRunsFragment for a list of run ids and a header title, both read from the launch
 * intent. The full-size SafeFrameLayout gets a generated id that the fragment transaction uses as
 * its container. RunsArgs has only an Intent constructor, so here it only reads the extras, and
 * the id list and the title go into the fragment's ExportRunsArgs bundle.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public final class RunHistoryRunsActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		int vc_id = AppUtils.generateViewId();
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		RunsArgs args = new RunsArgs(getIntent());
		ExportRunsFragment.ExportRunsArgs settings = new ExportRunsFragment.ExportRunsArgs();

		settings.setRunIds(args.getRunIDs());
		// The header title is null when the launch intent has none, and that null is what gets
		// passed on.
		settings.setHeaderTitle(args.getHeaderTitle());
		Fragment fragment = new ExportRunsFragment();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(ExportRunsFragment.ExportRunsArgs.getRunCountTitle());
	}

	static final class RunsArgs extends ActivityIntentExtras {

		RunsArgs(Intent intent) {
			super(intent);
		}

		String getHeaderTitle(){
			return getIntent2().getStringExtra(prefixedKey("headerTitle"));
		}

		ArrayList<Integer> getRunIDs(){
			// This key does not go through prefixedKey, unlike the header title, so a sender must
			// put the list under exactly this name. The result is null when it is absent.
			return getIntent2().getIntegerArrayListExtra("runIDArray");
		}
	}
}
