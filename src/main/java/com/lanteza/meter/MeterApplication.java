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
	/**
	 * Set in onCreate; before that getContext returns null and the other static getters throw.
	 */
	private static MeterApplication instance;
	private static Handler handler;
	private static boolean launched;
	private static boolean ready;
	private static boolean stable;
	/**
	 * Activities started and not yet stopped; 0 means the app is in the background.
	 */
	private static int startedCount;
	/**
	 * hookBeforeLaunch calls not yet matched by hookAfterLaunch; never below 0.
	 */
	private static int backgroundTaskCount;
	private static Uri pendingUri;
	private static BaseImporter.ImportSource pendingCallback;
	private static Intent launchIntent;
	private static Section selectedTab;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// On the main looper, so the delayed readiness check runs on the UI thread, like the
		// lifecycle callbacks.
		handler = new Handler(Looper.getMainLooper());
		registerActivityLifecycleCallbacks(this);
		// Firebase's own provider does this first on a device; where no provider runs, it is done here.
		com.google.firebase.FirebaseApp.initializeApp(this);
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
		Trace.trace("MeterApplication.launch");
		AppLog.open();
		SimEnvConfig.init();
		NotificationCenter.initialize();
		SqlStatement.initStatics();
		// Only a database that needs converting is upgraded; the table check below runs either
		// way.
		if (SqlStatement.checkDatabaseVersionState() == DatabaseStatus.Convert) {
			SqlStatement.upgradeDatabaseIfNeeded();
		}
		SqlStatement.checkTablesExist();
		AppUtils.loadSettings();
		// IFNULL makes a count that was never set start from 0; the bound value 1 adds this
		// launch.
		SqlStatement launches = SqlStatement.getCached("UPDATE meter SET appLaunchCount=IFNULL(appLaunchCount, 0)+? WHERE key=1");
		launches.bindInt(1);
		launches.step();
		// Reset so the cached statement can be bound again next time.
		launches.resetAndDeactivate();
		if (AppUtils.schemaSeeded) {
			// A new database's first start records the time and version of first use; cleared, so
			// a restart in the same process keeps them.
			AppUtils.schemaSeeded = false;
			SqlStatement firstUse = SqlStatement.getCached("UPDATE meter SET firstUseTime=?, firstUseVersion=? WHERE key=1");
			firstUse.bindUtcDate(TimePoint.now());
			firstUse.bindString(AppUtils.getAppVersion());
			firstUse.step();
			firstUse.resetAndDeactivate();
		}
		AppSettings.loadSettings();
		AppConfig.init();
		PaidUserDefaults.init();
		Ticket.init();
		Product.initialize();
		BillingManager.init();
		PurchaseManager.init();
		AnalyticsTracker.init();
		ActivityTypeInfo.initTable();
		Activity2.initialize();
		RunStore.init();
		BikeStore.init();
		Shoes.init();
		PlanStore.initPlans();
		Route.initSelectedRoute();
		ActivityZoneSet.initialize();
		Competitor.initialize();
		CalendarSettings.loadSettings();
		EmailUpdates.loadSettings();
		EmailMailboxStore.load();
		StravaLink.loadSettings();
		AnnouncementNotifier.loadSettings();
		GraphsManager.init();
		ElevationData.initCaches();
		MapIconCache.initCaches();
		HeartRateDataSet.init();
		TemperatureSeries.init();
		RevolutionStats.init();
		RunAltitude.initialize();
		StepRunData.initCache();
		RunPath.init();
		RunStateData.init();
		StepStopData.init();
		RunIntervalLog.init();
		RunCache.registerListeners();
		ItemRegistry.registerListeners();
		AudioFocusHelper.initAudio();
		AudioList.initialize();
		AudioListPlayer.init();
		SpeechController.init();
		Announcements.init();
		AutoMessageBuilder.init();
		SignInManager.initialize();
		GoogleSignInHelper.init();
		PushTokenManager.initialize();
		FriendsManager.initFriends();
		WeatherManager.init();
		UploadFile.init();
		TemperatureDataLogger.start();
		MaintenanceManager.initialize();
		MeterCrashReporter.registerStableListener();
		TapstreamHelper.initTapstream();
		BluetoothManager2.init();
		WahooConnector.init();
		WahooDevice.init();
		WahooDeviceConnection.registerNotifications();
		SensorRegistry.init();
		BarometricAltimeter.init();
		StopDetection.initialize();
		BikeSpeedStopDetection.initialize();
		SensorDataTracker.init();
		StepDataRecorder.init();
		RunIntervalController.init();
		MapView.init();
		MapUpdateController.init();
		GraphUpdater.start();
		StopwatchStatsUpdater.init();
		StopwatchStatusIcons.initialize();
		StopwatchView.loadState();
		MainTab.initialize();
		SetupActivity.initialize();
		// The meter service starts only after every store above is ready.
		MeterService.startMeterService();
		// Set before the launch notifications, so their listeners see isLaunched true and activity
		// starts count from here.
		launched = true;
		NotificationCenter.fire("ABApplicationDidFinishLaunchingNotification");
		NotificationCenter.fire("AnimateCaseAwayNotification");
	}

	/**
	 * The reverse of launch: stops the services and releases the stores, then the database.
	 */
	static void terminate(String reason)
	{
		AppLog.logFormatted("MeterApplication terminate", "%s", reason);
		// Only a launched app is torn down; a second call stops here.
		if (!launched) return;
		AnalyticsTracker.appQuit();
		NotificationCenter.fire("ABApplicationWillTerminateNotification");
		// Cleared right after the terminate notification, so the lifecycle callbacks post no
		// foreground or background notifications during teardown.
		launched = false;
		ready = false;
		stable = false;
		MeterService.stopMeterService();
		StopwatchStatusIcons.release();
		StopwatchStatsUpdater.shutdown();
		GraphUpdater.shutdown();
		MapUpdateController.shutdown();
		RunIntervalController.shutdown();
		SensorDataTracker.release();
		StopDetection.shutdown();
		BarometricAltimeter.shutdown();
		SensorRegistry.release();
		WahooDevice.shutdown();
		WahooConnector.shutdown();
		BluetoothManager2.shutdown();
		TapstreamHelper.stopTracking();
		MaintenanceManager.shutdown();
		TemperatureDataLogger.stop();
		WeatherManager.shutdown();
		UploadFile.shutdown();
		AutoMessageBuilder.release();
		Announcements.stopTimer();
		AudioListPlayer.release();
		AudioFocusHelper.releaseAudio();
		ItemRegistry.shutdown();
		RunPath.release();
		RunAltitude.releaseCache();
		RevolutionStats.releaseCache();
		MapIconCache.releaseCaches();
		ActivityZoneSet.release();
		PlanStore.releasePlans();
		BikeStore.release();
		Activity2.shutdown();
		PurchaseManager.shutdown();
		Product.terminate();
		UpgradeFragment.terminate();
		AppConfig.reset();
		MainTab.reset();
		// The database is released last, after every store that might still use it.
		SqlStatement.releaseDatabase();
		SplashActivity.clearInstance();
	}

	/**
	 * Ends the app and starts it again from the launcher splash, so a new ticket or purchase is
	 * read from scratch.
	 */
	static void restartApp(Activity activity, String reason)
	{
		terminate(reason);
		// Runs launch again in this process before the splash opens, so the new screens find the
		// stores ready.
		launch();
		Intent intent = new Intent(activity, SplashMainActivity.class);
		// Clears the task, so no screen from before the restart stays on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	static void onPurchasesUpdated(Activity activity, String reason)
	{
		restartApp(activity, reason);
	}

	/**
	 * Opens the screen that MainTab registers for the section as the selected tab. Sections
	 * without a screen are ignored. With animated false the new tab replaces the task's screens.
	 */
	static void openTab(Section section, Activity activity, boolean animated)
	{
		MainTab tab = MainTab.findByType(section);
		if (tab == null) return;
		MeterBaseActivity.ActivityIntentExtras screen = tab.createScreen();
		if (screen == null) return;
		screen.setTabType(section);
		screen.getIntent2().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (!animated) {
			screen.getIntent2().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		// Posted before the change, while getSelectedTab still returns the previous tab.
		NotificationCenter.post("ABApplicationWillSaveSelectedTabNotification", section);
		selectedTab = section;
		saveSelectedTab(section);
		screen.launch(activity);
		// Only a launch from the splash opens one further screen on top of the tab: the setup
		// route first, else the news screen when it is due.
		if (activity instanceof SplashActivity && !SetupActivity.isSetupRequired()) {
			new SetupActivity.SetupRoute().launch(activity);
		} else if (activity instanceof SplashActivity && new NewsActivity.NewsConfig().isLaunchNewsDue()) {
			NewsActivity.NewsActivityLauncher news = new NewsActivity.NewsActivityLauncher();
			news.setModal(true);
			news.launch(activity);
		}
	}

	static void showHelp(String anchor, Activity activity)
	{
		HelpActivity.AnchorExtras extras = new HelpActivity.AnchorExtras();
		extras.putExtraString("anchor", anchor);
		extras.setModal(true);
		extras.launch(activity);
	}

	/**
	 * Handles the app's own links in web pages: "appTab" followed by a section name opens that
	 * tab, "appCmdPurchase" followed by a product suffix starts its purchase through the given
	 * billing manager, and any other "appCmd" word is posted as "AppCmd...Notification". Returns
	 * false for any other URL.
	 */
	static boolean handleUrlCommand(String url, Feature feature, Activity activity, BillingManager billing)
	{
		if (url == null) return false;
		// appTab is checked first, so a URL holding both words is treated as a tab link.
		int start = url.indexOf("appTab");
		if (start >= 0) {
			String name = commandArgument(url, start + "appTab".length());
			for (Section section : Section.values()) {
				if (section.name().equalsIgnoreCase(name)) {
					openTab(section, activity, true);
					return true;
				}
			}
			// An unknown section name gives false, and the command words below are not tried.
			return false;
		}
		// Checked before the shorter appCmd, which is a prefix of appCmdPurchase and would
		// otherwise catch it.
		start = url.indexOf("appCmdPurchase");
		if (start >= 0) {
			Product product = Product.findBySuffix(commandArgument(url, start + "appCmdPurchase".length()));
			if (product != null && billing != null) {
				AppLog.logFormatted("MeterApplication handleUrlCommand", "purchase, %s, %s", feature, product);
				billing.launchBillingFlow(product, activity, null);
			}
			// True even when no product matches or no billing manager is given; nothing is bought
			// in that case.
			return true;
		}
		start = url.indexOf("appCmd");
		if (start >= 0) {
			String command = commandArgument(url, start + "appCmd".length());
			// An empty argument gives "AppCmdNotification".
			NotificationCenter.fire("AppCmd" + command + "Notification");
			return true;
		}
		return false;
	}

	/**
	 * The letters, digits and underscores that follow the command word, after one optional
	 * separator: "x/appTabMap" gives "Map", "appCmdPurchase=elite" gives "elite".
	 */
	private static String commandArgument(String url, int from)
	{
		// Skips at most one separator, one of =, /, : or ?.
		if (from < url.length() && "=/:?".indexOf(url.charAt(from)) >= 0) from++;
		int end = from;
		while (end < url.length() && (Character.isLetterOrDigit(url.charAt(end)) || url.charAt(end) == '_' || url.charAt(end) == '.')) end++;
		// When no such character follows, the argument is an empty string.
		return url.substring(from, end);
	}

	static void notifyDatabaseCleared()
	{
		ElevationData.resetCaches();
	}

	static Section readSelectedTab()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		// Stopwatch when no tab has been saved yet.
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

	static boolean isSetupFinished()
	{
		return SetupActivity.isSetupRequired();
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
		// An unmatched after-call is ignored, so the count never drops below zero.
		if (backgroundTaskCount > 0) backgroundTaskCount--;
	}

	static void setPendingUri(Uri uri)
	{
		pendingUri = uri;
		// Only a non-null URI is posted; null just clears the pending one.
		if (uri != null) NotificationCenter.post("ApplicationHandleOpenURLNotification", uri);
	}

	static Uri getPendingUri()
	{
		return pendingUri;
	}

	static void setPendingCallback(BaseImporter.ImportSource source)
	{
		pendingCallback = source;
	}

	static BaseImporter.ImportSource getPendingCallback()
	{
		return pendingCallback;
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
		// Every start is counted; the foreground work runs only on the move from 0 to 1 and only
		// after launch.
		if (startedCount++ == 0 && launched) {
			AppUtils.activeSince = TimePoint.now();
			NotificationCenter.fire("ABApplicationDidBecomeActiveNotification");
			AnalyticsTracker.appStateChanged(false);
			// Each move to the foreground posts its own check; a check that finds the app in the
			// background or not launched does nothing.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (startedCount == 0 || !launched) return;
					ready = true;
					NotificationCenter.fire("ABApplicationDidBecomeActiveTwoSecondsLaterNotification");
					// Stable is posted once per launch; terminate clears the flag.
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
		// A stop without a matching start leaves the count at zero instead of taking it below.
		if (startedCount > 0 && --startedCount == 0 && launched) {
			AnalyticsTracker.appStateChanged(true);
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
