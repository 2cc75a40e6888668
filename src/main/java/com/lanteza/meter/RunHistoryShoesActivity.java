/*
 * Shows a ShoesFragment2 for a single shoes id read from the launch intent, inside a full-size
 * SafeFrameLayout. The layout's generated id is the container id for the fragment transaction.
 * ShoesArgs stores the id under a prefixed extra key: a launching caller writes it, and
 * createContentView reads it back.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryShoesActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		int vc_id = AppUtils.generateViewId();
		// The id is set before the transaction because replace finds its container by this id.
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		ShoesArgs args = new ShoesArgs(getIntent());
		ShoesFragment2.ShoesPrefs settings = new ShoesFragment2.ShoesPrefs();
		settings.setShoesId(args.getShoesID());
		Fragment fragment = new ShoesFragment2();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();


		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(BikeRunsFragment.BikePrefs.getHistoryTitle());
	}

	static final class ShoesArgs extends ActivityIntentExtras {
		ShoesArgs() {
			super(RunHistoryShoesActivity.class);
		}

		int getShoesID(){
			// -2 comes back when the launch intent has no shoes id.
			return getIntent2().getIntExtra(prefixedKey("shoesID"), -2);
		}

		void setShoesID(int shoesID){
			getIntent2().putExtra(prefixedKey("shoesID"), shoesID);
		}

		ShoesArgs(Intent intent) {
			super(intent);
		}
	}
}
