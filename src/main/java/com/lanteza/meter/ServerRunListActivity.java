package com.lanteza.meter;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Hosts ServerRunListFragment inside a frame whose view id is generated once, so a recreated
 * activity restores the fragment into it, passing on the modal flag from the intent.
 */
public final class ServerRunListActivity extends MeterBaseActivity {
	private static final int contentId = AppUtils.generateViewId();

	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(AppUtils.localize("Workouts"));
	}

	@Override
	View createContentView() {
		final View content = new SafeFrameLayout(this);
		content.setId(contentId);
		content.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
				android.widget.FrameLayout.LayoutParams.MATCH_PARENT, 
				android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

		final ServerRunListArgs args = new ServerRunListArgs(this.getIntent());

		final FriendsRunsFragment.FriendsRunsArgs fragmentArgs = new FriendsRunsFragment.FriendsRunsArgs();
		fragmentArgs.setModal(args.isModal()); 

		final Fragment fragment = new FriendsRunsFragment();
		fragment.setArguments(fragmentArgs.getBundle());
		// The fragment is placed into the view id of the frame being returned, so that container
		// is the one it attaches to.
		getSupportFragmentManager().beginTransaction().replace(contentId, fragment).commit();
		return content;
	}

	static final class ServerRunListArgs extends MeterBaseActivity.ActivityIntentExtras {
		ServerRunListArgs(android.content.Intent intent) { super(intent); }
	}
}
