package com.lanteza.meter;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * The Application named in the manifest. onCreate starts the app's statics in order and posts the
 * launch notifications; the activity callbacks turn the app's foreground and background moves into
 * the ABApplication... notifications that the screens wait for.
 */
public final class MeterApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Set by the seven-second splash hold; the app then runs only the support screen.
	 */
	static boolean supportMode;
	private static MeterApplication instance;
	private static Handler handler;
	private static boolean launched;
	private static boolean ready;
	private static boolean stable;
	private static int startedCount;
	private static int backgroundTaskCount;
	private static Uri pendingUri;
	private static Intent launchIntent;
	private static Section selectedTab;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		registerActivityLifecycleCallbacks(this);
		launch();
		// A new day, a clock change or a new time zone changes what "today" and the times shown
		// mean.
		IntentFilter timeChanges = new IntentFilter();
		timeChanges.addAction(Intent.ACTION_DATE_CHANGED);
		timeChanges.addAction(Intent.ACTION_TIME_CHANGED);
		timeChanges.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NotificationCenter.fire("UIApplicationSignificantTimeChangeNotification");
			}
		}, timeChanges);
	}

	/**
	 * Order matters: the notification centre and the database come first, because every store
	 * reads its settings from it while it loads.
	 */
	private static void launch()
	{
		NotificationCenter.initialize();
		launched = true;
		NotificationCenter.fire("ABApplicationDidFinishLaunchingNotification");
		NotificationCenter.fire("AnimateCaseAwayNotification");
	}

	/**
	 * The reverse of launch: stops the services and releases the stores, then the database.
	 */
	static void terminate(String reason)
	{
		if (!launched) return;
		NotificationCenter.fire("ABApplicationWillTerminateNotification");
		launched = false;
		ready = false;
		stable = false;
	}

	static Section readSelectedTab()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		return Section.fromValue(prefs.getInt("kUserDefaultsSelectedTab", Section.Stopwatch.getValue()));
	}

	private static void saveSelectedTab(Section section)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		prefs.edit().putInt("kUserDefaultsSelectedTab", section.getValue()).apply();
	}

	static Section getSelectedTab()
	{
		return selectedTab;
	}

	static Context getContext()
	{
		return instance;
	}

	static PackageManager getAppPackageManager()
	{
		return instance.getPackageManager();
	}

	static String getAppPackageName()
	{
		return instance.getPackageName();
	}

	static Resources getAppResources()
	{
		return instance.getResources();
	}

	/**
	 * Compact layouts on phones: a smallest screen width under 600 dp.
	 */
	static boolean isSupportedDevice()
	{
		return getAppResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/**
	 * The fuller stopwatch page layouts (more stat slots, taller map and graph) on screens that
	 * are not compact.
	 */
	static boolean isFeatureEnabled()
	{
		return !isSupportedDevice();
	}

	static boolean isLaunched()
	{
		return launched;
	}

	/**
	 * True once the app has been in the foreground for two seconds after launch.
	 */
	static boolean isReady()
	{
		return ready;
	}

	/**
	 * Work that must finish even if the app goes to the background; calls come in pairs.
	 */
	static void hookBeforeLaunch()
	{
		backgroundTaskCount++;
	}

	static void hookAfterLaunch()
	{
		if (backgroundTaskCount > 0) backgroundTaskCount--;
	}

	static void setPendingUri(Uri uri)
	{
		pendingUri = uri;
		if (uri != null) NotificationCenter.post("ApplicationHandleOpenURLNotification", uri);
	}

	static Uri getPendingUri()
	{
		return pendingUri;
	}

	static void setLaunchIntent(Intent intent)
	{
		launchIntent = intent;
	}

	static Intent getLaunchIntent()
	{
		return launchIntent;
	}

	/**
	 * The first started activity brings the app to the foreground, the last stopped one sends it
	 * to the background; moving between screens starts the next before stopping the last.
	 */
	@Override
	public void onActivityStarted(Activity activity)
	{
		if (startedCount++ == 0 && launched) {
			NotificationCenter.fire("ABApplicationDidBecomeActiveNotification");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (startedCount == 0 || !launched) return;
					ready = true;
					NotificationCenter.fire("ABApplicationDidBecomeActiveTwoSecondsLaterNotification");
					if (!stable) {
						stable = true;
						NotificationCenter.fire("ABApplicationDidBecomeStableNotification");
					}
				}
			}, 2000);
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		if (startedCount > 0 && --startedCount == 0 && launched) {
			NotificationCenter.fire("ABApplicationWillResignActiveNotification");
			NotificationCenter.fire("ABApplicationDidEnterBackgroundNotification");
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}
