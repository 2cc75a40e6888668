/*
 * The splash screen that decides where the app goes on launch. onCreate does one of three things:
 * it returns to support mode, jumps straight to the main screen on a quick start, or shows a touch
 * view with an automatic exit scheduled after three seconds. The exit runs once, through
 * scheduleAnimateAway. It inspects the launch intent in a fixed order (tokens, lanteza scheme, app
 * scheme, notification, then import), then waits for app start-up. handleLaunchIntent hands the
 * matched payload to MeterApplication and opens the main screen; asynchronous imports open it
 * themselves when they finish. Holding a finger down for seven seconds switches to support mode
 * instead.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class SplashActivity
	extends AppCompatActivity
{
	/**
	 * Held weakly so this static field does not keep a destroyed activity alive. Set on every
	 * resume and cleared on destroy only if it still points to that instance.
	 */
	private static WeakReference<SplashActivity> currentInstance;
	private DelayedRunner scheduler = new DelayedRunner();
	private ValueSink notificationListener;
	private TimePoint sensor;
	private boolean touchDown;
	private boolean animateAwayScheduled;
	private boolean mfpLaunch;
	private Bundle mfpBundle;
	private boolean lantezaSchemeLaunch;
	private Uri lantezaSchemeUri;
	private boolean appSchemeLaunch;
	private Uri appSchemeUri;
	private boolean importLaunch;
	private BaseImporter.ImportSource importSource;
	private boolean notificationLaunch;
	private Intent notificationIntent;
	private ImportDownloader urlDownloader;
	/**
	 * Support mode starts at once if the app has not launched yet; otherwise the running app is
	 * terminated first.
	 */
	private final DelayedRunner.Callback supportModeTask = new DelayedRunner.Callback() {
		@Override
		void invoke(Object context) {
			if (!MeterApplication.isLaunched()) {
				startSupportMode();
				return; 
			}
			MeterApplication.terminate("SplashActivity startSupportMode");
			startSupportMode();
		}
	};
	/**
	 * Handles exactly one launch kind, in the same priority order the check methods ran. Every
	 * branch except import falls through to launchMainScreen. An import skips that call only when
	 * handleDataUri started an asynchronous download or content copy, whose callbacks open the
	 * main screen.
	 */
	private void handleLaunchIntent()
	{
		boolean notDone = true;
		if (mfpLaunch) {
			MyFitnessPalLink.onAuthorizeComplete(mfpBundle);
		} else if (lantezaSchemeLaunch) {
			MeterApplication.setPendingUri(lantezaSchemeUri);
		} else if (appSchemeLaunch) {
			MeterApplication.setPendingUri(appSchemeUri);
		} else if (notificationLaunch) {
			MeterApplication.setLaunchIntent(notificationIntent);
		} else if (importLaunch) {
			notDone = !handleDataUri();
		} else {
			notDone = true;
		}
		if (notDone) launchMainScreen();
	}
	/**
	 * Records a VIEW intent whose data URI uses the lanteza scheme. Once the flag is set, later
	 * calls keep returning true.
	 */
	private boolean checkLantezaScheme()
	{
		Intent intent = getIntent();
		String action = intent.getAction();
		if ((action != null) && action.equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			if (uri != null) {
				if (AppUtils.isLantezaScheme(uri.getScheme())) {
					lantezaSchemeUri = uri;
					lantezaSchemeLaunch = true;
				}
			}
		}
		if (lantezaSchemeLaunch) Trace.trace(getClass().getSimpleName() + ".lantezaScheme");
		return lantezaSchemeLaunch;
	}
	/**
	 * Same test as checkLantezaScheme, but for the app scheme.
	 */
	private boolean checkAppScheme()
	{
		Intent intent = getIntent();
		String action = intent.getAction();
		if ((action != null) && action.equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			if (uri != null) {
				if (AppUtils.isAppScheme(uri.getScheme())) {
					appSchemeUri = uri;
					appSchemeLaunch = true;
				}
			}
		}
		if (appSchemeLaunch) Trace.trace(getClass().getSimpleName() + ".appScheme");
		return appSchemeLaunch;
	}
	/**
	 * Only the SplashImportActivity entry point treats a VIEW URI as an import. The MIME type is
	 * copied from the intent and may be null.
	 */
	private void checkImport()
	{
		if (this instanceof SplashImportActivity) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if ((action != null) && action.equals(Intent.ACTION_VIEW)) {
				Uri uri = intent.getData();
				if (uri != null) {
					importSource = new BaseImporter.ImportSource();
					importSource.setUri(uri);
					importSource.setMimeType(intent.getType());
					importLaunch = true;
				}
			}
		}
		if (importLaunch) Trace.trace(getClass().getSimpleName() + ".import");
	}
	/**
	 * Looks for tokens in the URI query when the intent carries data, and in its extras otherwise.
	 */
	private boolean checkMfpLaunch()
	{
		Bundle bundle = getLaunchBundle();
		if (bundle != null) {
			if (MyFitnessPalLink.hasTokens(bundle)) {
				mfpBundle = bundle;
				mfpLaunch = true;
			}
		}
		if (mfpLaunch) Trace.trace(getClass().getSimpleName() + ".mfpLaunch");
		return mfpLaunch;
	}
	private boolean checkNotification()
	{
		if (this instanceof SplashNotificationActivity) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if ((action != null) && action.equals(Intent.ACTION_VIEW)) {
				// A missing extra defaults to the None code, and the launch counts only when
				// fromCode returns a non-null value.
				int payload = intent.getIntExtra(NotificationBuilder.extraKey("notifyKind"), NotificationType.None.getCode());
				Object notify = NotificationType.fromCode(payload);
				if (notify != null) {
					notificationIntent = intent;
					notificationLaunch = true;
				}
			}
		}
		if (notificationLaunch) Trace.trace(getClass().getSimpleName() + ".notification");
		return notificationLaunch;
	}
	static void clearInstance()
	{
		currentInstance = null;
	}
	@SuppressLint("ClickableViewAccessibility")
	private View createTouchView()
	{
		LaunchSplashView intro = new LaunchSplashView(this);
		intro.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				view.performClick();
				return SplashActivity.this.handleTouch(event);
			}
		});
		return intro;
	}
	/**
	 * Builds a bundle from the URI query string, decoding each key and value. A pair without "="
	 * gets an empty value, a pair that fails to decode is skipped, and a repeated key keeps its
	 * last value. For example, "a=1&b" gives a = "1" and b = "". Without a data URI it returns the
	 * intent's extras, which may be null.
	 */
	private Bundle getLaunchBundle()
	{
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			Bundle queryBundle = new Bundle();
			String svc = uri.getQuery();
			if (svc != null) {
				for (String pair : svc.split("&")) {
					String[] parts = pair.split("=");
					String key;
					String value;
					try {
						key = URLDecoder.decode(parts[0]);
						value = (parts.length > 1) ? URLDecoder.decode(parts[1]) : "";
					} catch (IllegalArgumentException e) {
						continue;
					}
					queryBundle.putString(key, value);
				}
			}
			return queryBundle;
		} else {
			Bundle extraBundle = intent.getExtras();
			return extraBundle;
		}
	}
	/**
	 * Returns true only when an asynchronous import has started; its callbacks later open the main
	 * screen. File URIs are handled synchronously and return false, so the caller opens the
	 * screen. Unknown or missing schemes also return false.
	 */
	private boolean handleDataUri()
	{
		Uri dataUri = importSource.getUri();
		if (dataUri == null) {
			return false;
		}
		String scheme = dataUri.getScheme();
		if (scheme != null) {
			boolean protoDone = false;
			switch (scheme) {
			case "http":
			case "https":
			{
				urlDownloader = new ImportDownloader(this);
				urlDownloader.start(dataUri.toString(), new ImportDownloader.ImportCallback() {
					@Override
					void onSucceeded(ImportDownloader data) {
						// onDestroy nulls importSource, so a result that arrives after destruction
						// is not stored, but the main screen is still opened.
						if (importSource != null) {
							importSource.setFile(data.getFile());
							importSource.setMimeType(data.getMessage());
							MeterApplication.setPendingCallback(importSource);
						}
						launchMainScreen();
					}
					@Override
					void onFailed(ImportDownloader data) {
						launchMainScreen();
					}
				});
				protoDone = true;
				break;
			}
			case "file":
			{
				String dataPath = dataUri.getPath();
				if (dataPath != null) {
					// A file in the app's own data directory is refused, so no file is set and
					// nothing is queued.
					File dataFile = resolveImportFile(dataPath);
					if (dataFile != null) {
						importSource.setFile(dataFile);
						MeterApplication.setPendingCallback(importSource);
					}
				}
				protoDone = false;
				break;
			}
			case "content":
			{
				ContentImporter contentImporter = new ContentImporter(this);
				contentImporter.startImport(dataUri, new ContentImporter.ImportListener() {
					@Override
					void onImportSucceeded(ContentImporter data) {
						if (importSource != null) {
							importSource.setFile(data.getImportedFile());
							MeterApplication.setPendingCallback(importSource);
						}
						launchMainScreen();
					}
					@Override
					void onImportFailed(ContentImporter data) {
						launchMainScreen();
					}
				});
				protoDone = true;
				break;
			}
			default:
			{
				protoDone = false;
				break;
			}}
			return protoDone;
		}
		return false;
	}
	/**
	 * Canonicalizes both paths so that links and ".." segments are resolved before walking up the
	 * parents. Returns null when the file is the data directory or lies inside it, or when
	 * canonicalization fails. For example, with data directory /d, the path /d/../d/f resolves to
	 * /d/f; its parent is /d, so the result is null.
	 */
	private File resolveImportFile(String path)
	{
		try {
			File file = new File(path).getCanonicalFile();
			File dataDir = new File(getApplicationInfo().dataDir).getCanonicalFile();
			for (File f = file; f != null; f = f.getParentFile()) {
				if (f.equals(dataDir)) return null;
			}
			return file;
		} catch (IOException e) {
			return null;
		}
	}
	// Holding the splash screen for seven seconds switches to support mode.
	private boolean handleTouch(MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDown = true;
			// Releasing the finger before seven seconds cancels this task. Releasing also starts
			// the exit, so a short tap does not wait for the three-second automatic timer.
			scheduler.postDelayed(7.0, supportModeTask);
			break;
		case MotionEvent.ACTION_UP:
			touchDown = false;
			scheduler.cancelMatching(supportModeTask, null);
			scheduleAnimateAway();
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true; 
	}
	private static boolean hasInstance()
	{
		return getInstance() != null;
	}
	/**
	 * Overridden to return true by the main entry point, so the other entry points never take the
	 * quick-start path in onCreate.
	 */
	boolean isQuickStartEnabled()
	{
		return false;
	}
	/**
	 * True once at least three seconds, measured by the negated secondsFromNow of the resume time,
	 * have passed since the last resume and no finger is down.
	 */
	boolean isReadyToProceed()
	{
		return (sensor != null)
				&& (-sensor.secondsFromNow() >= 3.0)
				&& !touchDown;
	}
	private void launchMainScreen()
	{
		// If a main activity already exists or support mode is on, the splash simply closes.
		// Otherwise the saved tab is reopened, falling back to Stopwatch when no tab is saved or
		// the saved one has no screen.
		if (MeterBaseActivity.isInstanceAlive() || MeterApplication.supportMode) {
			finish();
			return;
		}
		Section saved = MeterApplication.readSelectedTab();
		if ((saved == null) || !MainTab.hasScreen(saved)) {
			saved = Section.Stopwatch;
		}
		MeterApplication.openTab(saved, this, false);
	}
	@Override
	protected void onDestroy()
	{
		Trace.trace(getClass().getSimpleName() + ".onDestroy");
		sensor = null;
		mfpBundle = null;
		lantezaSchemeUri = null;
		appSchemeUri = null;
		importSource = null;
		if (urlDownloader != null) {
			urlDownloader.detach();
			urlDownloader = null;
		}
		if (notificationListener != null) {
			NotificationCenter.unsubscribeAll(notificationListener);
			notificationListener = null;
		}
		if (scheduler != null) {
			scheduler.cancelAll();
			scheduler = null;
		}
		// Another splash may have resumed in the meantime, so the shared reference is cleared only
		// when it still points to this instance.
		if (getInstance() == this) {
			currentInstance = null;
		}
		setContentView(new View(this));
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle state)
	{
		Trace.trace(getClass().getSimpleName());
		super.onCreate(state);
		// Checked first, so a relaunch while in support mode goes straight back into support mode.
		if (MeterApplication.supportMode) {
			Trace.trace(getClass().getSimpleName() + ".onCreate(startSupportMode)");
			startSupportMode();
		} else if (SqlStatement.isCacheReady() && hasInstance() && isQuickStartEnabled() && MeterApplication.isLaunched()) {
			Trace.trace(getClass().getSimpleName() + ".onCreate(quickStartMode)");
			launchMainScreen();
		} else {
			scheduleAutoAnimate();
			setContentView(createTouchView());
		}
	}
	@Override
	protected void onResume()
	{
		Trace.trace(getClass().getSimpleName() + ".onResume");
		super.onResume();
		// Resets the three-second minimum in isReadyToProceed so it counts from this resume.
		currentInstance = new WeakReference<>(this);
		sensor = TimePoint.now();
	}
	@Override
	protected void onStop()
	{
		Trace.trace(getClass().getSimpleName() + ".onStop");
		super.onStop();
	}
	private void scheduleAnimateAway()
	{
		// The guard stops the automatic timer and a touch release from both running the exit, so
		// the launch checks below run only once. The checks stop at the first match, and import is
		// considered only when nothing else matched.
		if (animateAwayScheduled) return;
		animateAwayScheduled = true;
		if (!checkMfpLaunch()
				&& !checkLantezaScheme()
				&& !checkAppScheme()
				&& !checkNotification()) {
			checkImport();
		}
		// If start-up has already finished, the launch is handled after a fixed two-second delay;
		// otherwise it waits for the start-up notification. The scheduler check skips the callback
		// if the activity was destroyed in the meantime.
		if (MeterApplication.isLaunched()) {
			scheduler.postDelayed(2.0, new DelayedRunner.Callback() {
				@Override
				void invoke(Object context) {
					if (scheduler != null) {
						Trace.trace(SplashActivity.this.getClass().getSimpleName() + ".animateCaseAway(appInitFinished)");
							handleLaunchIntent();
					}
				}
			});
		} else {
			notificationListener = new ValueSink() {
				@Override
				public void put(String name, Object data)
				{
					// onDestroy nulls notificationListener, so a notification that arrives after
					// destruction is ignored.
					if (notificationListener != null) {
						switch (name) {
						case "AnimateCaseAwayNotification":
							Trace.trace(SplashActivity.this.getClass().getSimpleName() + ".animateCaseAway(notification)");
							handleLaunchIntent();
							break;
						}
					}
				}
			};
			NotificationCenter.subscribe("AnimateCaseAwayNotification", notificationListener);
		}
	}
	private void scheduleAutoAnimate()
	{
		// Automatic exit after three seconds. It is skipped while a finger is down, because
		// releasing the finger starts the exit anyway.
		scheduler.postDelayed(3.0, new DelayedRunner.Callback() {
			@Override
			void invoke(Object context) {
				if (!touchDown) {
					scheduleAnimateAway();
				}
			}
		});
	}
	private void startSupportMode()
	{
		Trace.trace(getClass().getSimpleName() + ".startSupportMode");
		MeterApplication.supportMode = true;
		MeterBaseActivity.ActivityIntentExtras launcher = new SupportModeActivity.Launcher();
		// These flags clear the existing task, so support mode replaces every open screen,
		// including this splash.
		launcher.getIntent2().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launcher.setModal(true);
		launcher.launch(this);
	}
	static SplashActivity getInstance()
	{
		return (currentInstance != null) ? currentInstance.get() : null;
	}
}
