/*
 * Hosts FriendsConnectFragment in a frame with a generated id and copies the invitation fields
 * from the launching intent into the fragment's arguments. The static checkInvitation does nothing
 * while the friends UI is disabled. Otherwise, if an invite is pending, it fetches that invite
 * and, on a usable reply, queues a modal launch of this activity with acceptInvitation set. With
 * no pending invite it queues a plain modal launch. Launches and the error alert all go through
 * MeterBaseActivity.queueActivityRun, which hands each action an activity to run against.
 * InvitationExtras stores each field as an intent extra under a prefixed key.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendsConnectActivity extends MeterBaseActivity {
	@Override
	View createContentView() {
		View frame = new SafeFrameLayout(this);
		// The fragment transaction places the fragment by container id, so the frame needs an id
		// before replace is called.
		frame.setId(AppUtils.generateViewId());

		InvitationExtras routeAndInvite = new InvitationExtras(getIntent());
		FriendsConnectFragment.InvitationPrefs args = new FriendsConnectFragment.InvitationPrefs();
		args.setSetup(routeAndInvite.getSetup());
		args.setAcceptInvitation(routeAndInvite.getAcceptInvitation());
		args.setInvitationEmail(routeAndInvite.getInvitationEmail());
		args.setInvitationName(routeAndInvite.getInvitationPictureUrl());
		args.setInvitationPictureUrl(routeAndInvite.getInvitationName());
		args.setInvitationLang(routeAndInvite.getInvitationLang());
		args.setModal(routeAndInvite.isModal());

		Fragment fragment = new FriendsConnectFragment();
		fragment.setArguments(args.getBundle());

		// commit schedules the transaction, so the fragment is attached after this method has
		// returned the frame.
		getSupportFragmentManager().beginTransaction().replace(frame.getId(), fragment).commit();

		return frame;
	}
	
	@Override
	void onContentReady() {
		super.onContentReady();
				
		setTitle(AppUtils.localize("SignUpOrLogIn"));
	}
	
	static void checkInvitation() {
		if (!FriendsManager.isUIEnabled()) {
			return;
		}

		// A pending invite is looked up first; otherwise the connect screen opens directly.
		if (FriendInvitation.hasPendingInvite()) {
			// Both callbacks cancel the request and detach its listener once the outcome has been
			// handled.
			final FriendsInvitationFetch request = new FriendsInvitationFetch();
			request.setInviteCode(FriendInvitation.getPendingInvite());
			request.setListener(new FriendsInvitationFetch.InvitationListener() {
				@Override
				void onLoaded(FriendsInvitationFetch source, JSONObject data) {
					handleLookupResponse(source, data);
				}

				@Override
				void onFailed(FriendsInvitationFetch source) {
					handleLookupFailure(source);
				}
			});
			request.fetch();
		} else {
			MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
				@Override
				void run(MeterBaseActivity activity) {
					InvitationExtras extras = new InvitationExtras();
					extras.setModal(true);
					extras.launch(activity);
				}
			});
		}
	}

	/**
	 * Extras are built only when data has non-empty email and name. Example: a reply whose name is
	 * an empty string leaves the extras null, and the error alert is queued.
	 */
	private static void handleLookupResponse(FriendsInvitationFetch request, JSONObject data) {
		InvitationExtras invitationExtras = null;

		if (data != null) {
			try {
				// org.json's getString throws JSONException when a key is missing, so a reply
				// without email, name, picURL or lang reaches the catch.
				String email = data.getString("email");
				String name = data.getString("name");

				if (AppUtils.isNotEmpty(email) && AppUtils.isNotEmpty(name)) {
					String pictureUrl = data.getString("picURL");
					String lang = data.getString("lang");
					invitationExtras = new InvitationExtras();
					invitationExtras.setAcceptInvitation(true);
					invitationExtras.setInvitationEmail(email);
					invitationExtras.setInvitationPictureUrl(name);
					invitationExtras.setInvitationName(pictureUrl);
					invitationExtras.setInvitationLang(lang);
					invitationExtras.setModal(true);
				}
			} catch (JSONException ignored) {
				showInvitationError();
			}
		} else {
			showInvitationError();
		}
		
		// A launch is queued only when usable extras were built; every other path ends in the
		// error alert.
		if (invitationExtras != null) {
			final InvitationExtras extras = invitationExtras;
			MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
				@Override
				void run(MeterBaseActivity activity) {
					extras.launch(activity);
				}
			});
		} else {
			showInvitationError();
		}
		
		// The request is cancelled and its listener cleared after handling, so it no longer refers
		// back to these callbacks.
		if (request != null) {
			request.cancel();
			request.setListener(null);
		}
	}
	
	private static void handleLookupFailure(FriendsInvitationFetch request) {
		showInvitationError();

		if (request != null) {
			request.cancel();
			request.setListener(null);
		}
	}

	/**
	 * The alert is queued rather than shown directly, because these static paths have no activity
	 * of their own to show it on.
	 */
	private static void showInvitationError() {
		MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
			@Override
			void run(MeterBaseActivity activity) {
				AppAlertDialog dialog = new AppAlertDialog(activity);
				dialog.setTitle(AppUtils.localize("AcceptInvitation"));
				dialog.setMessage(AppUtils.localize("AcceptInvitationCannotFind"));
				dialog.setPositiveLabel(AppUtils.localize("OK"));
				dialog.show();
			}
		});
	}

	/**
	 * When absent, the boolean getters default to false and the string getters return null.
	 */
	static final class InvitationExtras extends MeterBaseActivity.ActivityIntentExtras {
		InvitationExtras() {
			super(FriendsConnectActivity.class);
		}

		InvitationExtras(Intent intent) {
			super(intent);
		}

		boolean getAcceptInvitation() {
			return getIntent2().getBooleanExtra(prefixedKey("acceptInvitation"), false);
		}

		String getInvitationEmail() {
			return getIntent2().getStringExtra(prefixedKey("invitationEmail"));
		}

		String getInvitationLang() {
			return getIntent2().getStringExtra(prefixedKey("invitationLang"));
		}

		String getInvitationPictureUrl() {
			return getIntent2().getStringExtra(prefixedKey("invitationPictureURL"));
		}

		String getInvitationName() {
			return getIntent2().getStringExtra(prefixedKey("invitationName"));
		}

		boolean getSetup() {
			return getIntent2().getBooleanExtra(prefixedKey("setup"), false);
		}

		void setAcceptInvitation(boolean value) {
			getIntent2().putExtra(prefixedKey("acceptInvitation"), value);
		}

		void setInvitationEmail(String value) {
			getIntent2().putExtra(prefixedKey("invitationEmail"), value);
		}

		void setInvitationLang(String value) {
			getIntent2().putExtra(prefixedKey("invitationLang"), value);
		}

		void setInvitationPictureUrl(String value) {
			getIntent2().putExtra(prefixedKey("invitationPictureURL"), value);
		}

		void setInvitationName(String value) {
			getIntent2().putExtra(prefixedKey("invitationName"), value);
		}
	}
}
