/*
 * Shows a WebView with one of three local HTML pages: signed in, accepting an invitation, or plain
 * connect. Command URLs clicked in the page are turned into native actions: Google sign-in, or
 * inviting friends by email, SMS or share. onCreate copies the invitation arguments into fields
 * and subscribes one listener to friends-list updates, and startSignIn adds the sign-in
 * notification to that same listener. The listener either reloads the page or queues redemption of
 * a pending invitation. onActivityResult passes results to the sign-in helper, and onDestroy drops
 * every subscription and the WebView.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class FriendsConnectFragment extends ObservingFragment {
	/**
	 * Typed access to the fragment's argument Bundle, where each getter and setter pair shares one
	 * key built by key(). Absent values read as false for the booleans and null for the strings,
	 * as Bundle returns.
	 */
	static final class InvitationPrefs extends DialogArgs {
		InvitationPrefs(Bundle bundle) {
			super(bundle);
		}
		
		InvitationPrefs() {
			
		}

		boolean isAcceptInvitation() {
			return this.bundle.getBoolean(key("acceptInvitation"));
		}
		
		String getInvitationEmail() {
			return this.bundle.getString(key("invitationEmail"));
		}
		
		String getInvitationLang() {
			return this.bundle.getString(key("invitationLang"));
		}
		
		String getInvitationName() {
			return this.bundle.getString(key("invitationName"));
		}
		
		String getInvitationPictureUrl() {
			return this.bundle.getString(key("invitationPictureURL"));
		}

		boolean isSetup() {
			return this.bundle.getBoolean(key("setup"));
		}
		
		void setAcceptInvitation(boolean val) {
			this.bundle.putBoolean(key("acceptInvitation"), val);
		}
		
		void setInvitationEmail(String val) {
			this.bundle.putString(key("invitationEmail"), val);
		}

		void setInvitationLang(String val) {
			this.bundle.putString(key("invitationLang"), val);
		}

		void setInvitationName(String val) {
			this.bundle.putString(key("invitationName"), val);
		}

		void setInvitationPictureUrl(String val) {
			this.bundle.putString(key("invitationPictureURL"), val);
		}

		void setSetup(boolean val) {
			this.bundle.putBoolean(key("setup"), val);
		}
	}

	private WebView webView;
	private InviteFriendsHelper inviteSender;
	private boolean setupDone;
	private boolean acceptInvitation;
	private String invitationName;
	private String invitationEmail;
	private String invitationPictureUrl;
	private String invitationLang;
	private ValueSink notificationListener;
	/**
	 * Set when a sign-in notification arrives, and checked in markStopped to open the Friends tab.
	 */
	private boolean signInReceived;

	private void refreshSignIn() {
		// Runs on resume and after each sign-in notification, and does nothing until friends are
		// ready and an invite is pending.
		if (FriendsManager.isFriendsReady() && FriendInvitation.hasPendingInvite()) {
			// The redemption needs a MeterBaseActivity, so it is queued rather than run directly
			// from the fragment.
			MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
				@Override
				void run(MeterBaseActivity activity) {
					FriendInvitation friendInvitation = new FriendInvitation();
					friendInvitation.acceptInvitation(activity);
				}
			});
		}
	}

	/**
	 * The signed-in page wins over the invitation page, and nothing happens while webView is null,
	 * either before onCreateView or after onDestroy.
	 */
	private void loadPage() {
		if (this.webView != null) {
			if (FriendsManager.isFriendsReady()) {
				EmailTemplate template = new EmailTemplate("friends_connect_signed_in.html");
				String myNameOrEmail = FriendsManager.getDisplayName();
				if (myNameOrEmail == null) {
					myNameOrEmail = "";
				}
				template.setMyNameOrEmail(myNameOrEmail);
				// The asset base URL lets relative references in the generated HTML resolve
				// against the app's bundled assets.
				this.webView.loadDataWithBaseURL("file:///android_asset/", template.getText(), "text/html", "UTF-8", null);
			} else if (acceptInvitation) {
				EmailTemplate template = new EmailTemplate("friends_connect_invitation.html");
				String nameOrEmail = this.invitationName;
				// A blank invitation name falls back to the email, and a null result becomes an
				// empty string for the template.
				if (AppUtils.isBlank(nameOrEmail)) {
					nameOrEmail = this.invitationEmail;
				}
				if (nameOrEmail == null) {
					nameOrEmail = "";
				}
				template.setInvitationNameOrEmail(nameOrEmail);
				template.setInvitationPictureUrl(AppUtils.isNotEmpty(this.invitationPictureUrl) ? this.invitationPictureUrl : "");
				template.setInvitationLang(AppUtils.isNotEmpty(this.invitationLang) ? this.invitationLang : "");
				template.disableSignInWithApple();
				this.webView.loadDataWithBaseURL("file:///android_asset/", template.getText(), "text/html", "UTF-8", null);
			} else {
				EmailTemplate template = new EmailTemplate("friends_connect.html");
				template.disableSignInWithApple();
				this.webView.loadDataWithBaseURL("file:///android_asset/", template.getText(), "text/html", "UTF-8", null);
			}
		}
	}

	private void startSignIn() {
		// The sign-in subscription is made only once the user starts sign-in, and onDestroy
		// removes it along with the friends-list one.
		NotificationCenter.subscribe("SignInNotification", this.notificationListener);
		GoogleSignInHelper.startSignIn(this.getActivity());
	}

	@Override
	void markResumed() {
		super.markResumed();
		refreshSignIn();
	}

	@Override
	void markStopped() {
		// Once sign-in has arrived while accepting an invitation, leaving this screen queues
		// opening the Friends tab.
		if (this.signInReceived && this.acceptInvitation) {
			MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
				@Override
				void run(MeterBaseActivity activity) {
					MeterApplication.openTab(Section.Friends, activity, true);
				}
			});
		}
	}

	@Override
	void markPaused() {
		super.markPaused();
		// On each pause the page is rebuilt and ab_friends_connect is logged, while setupFriends
		// is logged only outside setup and only while its flag is unset.
		loadPage();
		if (!this.setupDone && !Analytics.isFlagSet("setupFriends")) {
			Analytics.logEvent("setupFriends");
		}
		Analytics.logEvent("ab_friends_connect");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on so the helper can finish the sign-in started by startSignIn.
		GoogleSignInHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The invitation arguments are read once here, and loadPage uses these copies.
		InvitationPrefs prefs = new InvitationPrefs(getArguments());
		this.setupDone = prefs.isSetup();
		this.acceptInvitation = prefs.isAcceptInvitation();
		this.invitationEmail = prefs.getInvitationEmail();
		this.invitationName = prefs.getInvitationName();
		this.invitationPictureUrl = prefs.getInvitationPictureUrl();
		this.invitationLang = prefs.getInvitationLang();
		ValueSink notificationListener = new ValueSink() {
			@Override
			public void put(String key, Object val) {
				// A sign-in notification records the sign-in and retries redemption, and a
				// friends-list notification rebuilds the page for the current friends state.
				switch (key) {
				case "SignInNotification":
					FriendsConnectFragment.this.signInReceived = true;
					FriendsConnectFragment.this.refreshSignIn();
					return;
				case "FriendsListFriendsNotification":
					FriendsConnectFragment.this.loadPage();
					return;
				default:
					return;
				}
			}
		};
		this.notificationListener = notificationListener;
		NotificationCenter.subscribe("FriendsListFriendsNotification", notificationListener);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		try {
			this.webView = new WebView(getActivityContext());
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.setWebViewClient(new WebViewClient() {
				// Commands are matched as substrings anywhere in the URL, and the first match in
				// this order wins. Returning true stops the WebView from navigating, while
				// unmatched URLs load normally. Each invite builds a new helper and keeps it in
				// inviteSender.
				private boolean handleUrl(String url) {
					boolean handled;
					if (url.contains("appCmdFriendsSignInGoogle")) {
						FriendsConnectFragment.this.startSignIn();
						handled = true;
					} else if (url.contains("appCmdFriendsInviteFriendsEmail")) {
						FriendsConnectFragment.this.inviteSender = new InviteFriendsHelper(FriendsConnectFragment.this.getActivity());
						FriendsConnectFragment.this.inviteSender.inviteByEmail();
						handled = true;
					} else if (url.contains("appCmdFriendsInviteFriendsMessage")) {
						FriendsConnectFragment.this.inviteSender = new InviteFriendsHelper(FriendsConnectFragment.this.getActivity());
						FriendsConnectFragment.this.inviteSender.inviteBySms();
						handled = true;
					} else if (url.contains("appCmdFriendsInviteFriendsShare")) {
						FriendsConnectFragment.this.inviteSender = new InviteFriendsHelper(FriendsConnectFragment.this.getActivity());
						FriendsConnectFragment.this.inviteSender.inviteByShare();
						handled = true;
					} else {
						handled = false;
					}
					return handled;
				}

				// The older String overload and the API 24 WebResourceRequest overload below both
				// go through handleUrl.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return handleUrl(url);
				}
				
				@TargetApi(24)
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return handleUrl(request.getUrl().toString());
				}
			});
			this.webView.setWebChromeClient(new WebChromeClient() {
				public boolean onConsoleMessage(ConsoleMessage cm) {
					// Page console output is written to the app log with its source and message.
					AppLog.logFormatted("FriendsConnectFragment webChromeClient", "%s, line %d, %s",
							cm.sourceId(), cm.lineNumber(), cm.message());
					return super.onConsoleMessage(cm);
				}
			});
			view = this.webView;
		} catch (Exception e) {
			AppUtils.showError(getActivityContext(), e);
			view = new View(getActivityContext());
		}
		return view;
	}

	@Override
	public void onDestroy() {
		ValueSink notificationListener = this.notificationListener;
		if (notificationListener != null) {
			// Removes both subscriptions, and nulling the field makes a second call do nothing.
			NotificationCenter.unsubscribeAll(notificationListener);
			this.notificationListener = null;
		}
		// Clearing webView makes later loadPage calls do nothing.
		this.webView = null;
		super.onDestroy();
	}
}
