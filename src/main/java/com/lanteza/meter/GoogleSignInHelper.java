/*
 * Runs Google sign-in for the app: startSignIn launches the Google sign-in screen with request
 * code 0, and its activity result must then be passed to onActivityResult, which hands account
 * details to SignInManager. The client ID sent with the request depends on the app variant.
 * isGoogleSignedIn checks SignInManager's stored issuer, and signOut signs out through a client
 * built with default options.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

final class GoogleSignInHelper {
	private static String getClientId() {
		String clientId;
		// Walk, Run5K and Cycle have their own IDs; every other variant falls through to the run
		// ID.
		switch (AppUtils.getAppVariant()) {
			case Walk:
				clientId = "WALK_CLIENT_ID.apps.googleusercontent.com";
				break;
			case Run5K:
				clientId = "RUN5K_CLIENT_ID.apps.googleusercontent.com";
				break;
			case Cycle:
				clientId = "CYCLE_CLIENT_ID.apps.googleusercontent.com";
				break;
			default:
				clientId = "RUN_CLIENT_ID.apps.googleusercontent.com";
		}

		return clientId;
	}

	static void init() {
		AppLog.logMessage("SignInGoogle init");
	}

	static boolean isGoogleIssuer(String issuer) {
		// A null issuer gives false rather than throwing.
		return (issuer != null) && issuer.equals("https://accounts.google.com");
	}

	static boolean isGoogleSignedIn() {
		return isGoogleIssuer(SignInManager.getIssuer());
	}

	static void doNothing() {
	}

	static void startSignIn(Activity activity) {
		GoogleSignInOptions.Builder signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		signInOptions.requestEmail();
		signInOptions.requestProfile();
		signInOptions.requestIdToken(getClientId());

		GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions.build());
		activity.startActivityForResult(client.getSignInIntent(), 0);
	}

	static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so any result reaching here is treated as a sign-in result.
		if (resultCode == Activity.RESULT_OK) {
			final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
				if (signInAccount != null) {
					// The first signIn argument is the ID token; the second is the display name,
					// or the given and family names joined when that is empty. Nothing is signed
					// in when the token is empty.
					String email = signInAccount.getIdToken();
					if (AppUtils.isNotEmpty(email)) {
						String accessToken  = signInAccount.getDisplayName();
						if (AppUtils.isEmpty(accessToken))
							accessToken = AppUtils.joinNames(signInAccount.getGivenName(), signInAccount.getFamilyName());

						SignInManager.signIn(email, accessToken);
					}
				}
			} catch (final Exception error) {
				// getResult throws ApiException on a failed sign-in; the error dialog is built
				// inside the queued action from the activity it is handed, since this static
				// method holds none.
				MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
					@Override
					void run(MeterBaseActivity activity) {
						AppAlertDialog alertDialog = new AppAlertDialog(activity);
						alertDialog.setTitle("SignInError");
						alertDialog.setMessage(AppUtils.format(AppUtils.localize("SignInErrorFmt"), AppUtils.getAppName(), error.toString()));
						alertDialog.setPositiveLabel(AppUtils.localize("OK"));
						alertDialog.show();
					}
				});
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			AppLog.logWithTag("SignInGoogle onActivityResult", "canceled");
		} else {
			AppLog.logFormatted("SignInGoogle onActivityResult", "resultCode %d", resultCode);
		}
	}

	static void signOut(Activity activity) {
		GoogleSignInOptions.Builder signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		GoogleSignInOptions gso = signInOptions.build();

		GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
		client.signOut();
	}
}
