/*
 * Hosts a SelectRunFragment for choosing a workout run, set up from the launch intent.
 * RunSelectArgs carries a preselected run id, a route id whose runs are offered, a route id for
 * which the choice is made official, and the inherited modal flag. createContentView copies each
 * of these into the fragment's SelectRunArgs and places the fragment in a full-size
 * SafeFrameLayout, using that layout's generated id as the container. SelectedRunArgs reads and
 * writes a selectedRunID extra on the intent from getIntent3 and allows for that intent being
 * null.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class SelectRunActivity extends MeterBaseActivity {

	@Override
	View createContentView() {
		View pContentView = new SafeFrameLayout(this);
		int vc_id = AppUtils.generateViewId();
		pContentView.setId(vc_id);

		pContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		RunSelectArgs args = new RunSelectArgs(getIntent());
		SelectRunFragment.SelectRunArgs settings = new SelectRunFragment.SelectRunArgs();
		settings.setSelectedRunId(args.getSelectedRunID());
		// The route whose runs are listed and the route for which a run is made official are
		// separate extras and may differ.
		settings.setSelectRunsFromRouteId(args.getSelectRunsFromRouteID());
		settings.setOfficialForRouteId(args.getOfficialForRouteID());
		settings.setModal(args.isModal());


		Fragment fragment = new SelectRunFragment();
		fragment.setArguments(settings.getBundle());
		getSupportFragmentManager().beginTransaction().replace(vc_id, fragment).commit();

		return pContentView;
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		setTitle(AppUtils.localize("SelectWorkout"));
	}


	static final class SelectedRunArgs extends AppIntentHelper {
		SelectedRunArgs() {}

		/**
		 * If getIntent3 returns null, the getter gives -1 and the setter does nothing, so no call
		 * here dereferences a null intent.
		 */
		int getSelectedRunID(){
			Intent i = getIntent3();
			return i!=null?i.getIntExtra(prefixedKey("selectedRunID"), -1):-1;
		}

		void setSelectedRunID(int pathID){
			Intent i = getIntent3();
			if(i!=null) {
				i.putExtra(prefixedKey("selectedRunID"), pathID);
			}
		}

		SelectedRunArgs(Intent intent) {
			super(intent);
		}
	}

	static final class RunSelectArgs extends ActivityIntentExtras {
		RunSelectArgs() {
			super(SelectRunActivity.class);
		}

		int getSelectRunsFromRouteID(){
			// Unset extras read back as -2 for both route ids and -1 for the selected run id.
			return getIntent2().getIntExtra(prefixedKey("selectRunsFromRouteID"), -2);
		}

		int getSelectedRunID(){
			return getIntent2().getIntExtra(prefixedKey("selectedRunID"), -1);
		}

		int getOfficialForRouteID(){
			return getIntent2().getIntExtra(prefixedKey("setOfficialForRouteID"), -2);
		}

		void setSelectRunsFromRouteID(int runsFromRouteID){
			getIntent2().putExtra(prefixedKey("selectRunsFromRouteID"), runsFromRouteID);
		}

		void setSelectedRunID(int runID){
			getIntent2().putExtra(prefixedKey("selectedRunID"), runID);
		}
		void setOfficialForRouteID(int officialForRouteID){
			getIntent2().putExtra(prefixedKey("setOfficialForRouteID"), officialForRouteID);
		}

		RunSelectArgs(Intent intent) {
			super(intent);
		}
	}
}
