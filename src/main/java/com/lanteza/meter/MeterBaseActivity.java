/*
 * Defines the abstract base for the app's screens: it wraps each subclass's content in a drawer,
 * toolbar or bare layout, optionally stacks a banner under the content, and fans every lifecycle
 * callback out to weakly held listeners. Three static FIFO queues of deferred actions are shared
 * by all instances and are drained by whichever instance is foreground and meets the queue's
 * conditions, either when NotificationCenter delivers the matching name to put or during
 * onResumeWork. onCreate must run before the other hooks do real work, since it reads the tab type
 * and modal flag from the intent, creates the callback runner and subscribes to notifications.
 * When the cache is not ready, every lifecycle method takes a short path that only redirects to
 * the splash screen and otherwise defers to the framework.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanteza.meter.cycle.R;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses supply only createContentView and may override the hook methods. Tab screens are
 * those whose intent carries a tabNumber other than Unknown, and they get the drawer, the banner
 * and the tab queue.
 */
public abstract class MeterBaseActivity extends AppCompatActivity implements ValueSink {
   /**
    * These three queues are static, so an action queued while no screen can take it waits until
    * some later instance resumes and passes that queue's check.
    */
   private static final ArrayList<AnyActivityRunAction> anyActivityQueue = new ArrayList<>();
   private static final ArrayList<ActivityRunAction> activityQueue = new ArrayList<>();
   private static final ArrayList<TabRunAction> tabQueue = new ArrayList<>();
   /**
    * This flag is per process, not per instance, so upload resumption in onResumeWork happens
    * once, on the first resume of any tab screen.
    */
   private static boolean firstResume = true;
   /**
    * This is set only by tab screens in onResume, and onDestroy clears it only when it still
    * points at the instance being destroyed, so a newer screen's reference survives.
    */
   private static WeakReference<MeterBaseActivity> currentInstance;
   private DelayedRunner callbackManager;
   private boolean showToolbar = true;
   /**
    * resumePending and resumeQueued act as a two-step latch that clears resumePending on the
    * second onResumeWork call; see onResumeWork for the trace.
    */
   private boolean resumePending;
   private boolean resumeQueued;
   private boolean resumed;
   private boolean startPending;
   private boolean started;
   private boolean forceBanner;
   /**
    * This list of banner items is consumed from the front by updateBanner, and a null list means
    * no banner is left.
    */
   private ArrayList<SidePane> bannerAds;
   private SidePane currentBanner;
   private LinearLayout bannerContainer;
   private boolean adsInitialized;
   private NavDrawerHelper drawerHelper;
   private boolean foreground;
   private Toolbar toolbar;
   private Section tabType;
   private boolean modal;
   /**
    * Listeners are held weakly, so whoever registers one must keep its own strong reference, or it
    * silently drops out at the next callback.
    */
   private final ArrayList<WeakReference<LifecycleListener>> lifecycleListeners = new ArrayList<>();

   /**
    * This runs only for tab screens: it tells BluetoothPermission whether to ask, based on
    * needsBanner, and then initialises the plugins. It is reached on every resume and on
    * SignInNotification.
    */
   private void refreshIfReady() {
      if (this.hasTabType()) {
         BluetoothPermission.setShouldRequest(this.needsBanner());
         PluginQueue.initPlugins();
      }

   }

   /**
    * The action is appended before the notification fires, so a foreground subscriber runs it at
    * once through put, and otherwise it waits for the next eligible onResumeWork.
    */
   static void queueActivityRun(ActivityRunAction action) {
      addActivityRun(action);
      NotificationCenter.fire("MeterActivityRunFromActivityNotification");
   }

   /**
    * This drains only when foreground and when shouldShowToolbar allows it. Each action is removed
    * before it runs, so an action that queues another has it picked up by the same loop rather
    * than run twice.
    */
   private void runActivityQueue() {
      if (this.foreground && this.shouldShowToolbar()) {
         while(activityQueue.size() > 0) {
            ActivityRunAction action = activityQueue.get(0);
            activityQueue.remove(0);
            action.run(this);
         }
      }

   }

   /**
    * This works like queueActivityRun, but it targets a queue that any foreground instance drains,
    * with no toolbar or tab condition.
    */
   static void queueAnyActivityRun(AnyActivityRunAction action) {
      addAnyActivityRun(action);
      NotificationCenter.fire("MeterActivityRunFromAnyActivityNotification");
   }

   /**
    * The only condition here is that the screen is foreground, so any visible screen, tab or not,
    * runs these actions.
    */
   private void runAnyActivityQueue() {
      if (this.foreground) {
         while(anyActivityQueue.size() > 0) {
            AnyActivityRunAction action = anyActivityQueue.get(0);
            anyActivityQueue.remove(0);
            action.run(this);
         }
      }

   }

   /**
    * Tab actions wait until a foreground tab screen whose shouldShowToolbar is true drains them.
    */
   static void queueTabRun(TabRunAction action) {
      tabQueue.add(action);
      NotificationCenter.fire("MeterActivityRunFromTabNotification");
   }

   /**
    * All three conditions must hold. A foreground screen without a tab type leaves the queue
    * untouched, so these actions never run on plain screens.
    */
   private void runTabQueue() {
      if (this.foreground && this.shouldShowToolbar() && this.hasTabType()) {
         while(tabQueue.size() > 0) {
            TabRunAction action = tabQueue.get(0);
            tabQueue.remove(0);
            action.run(this);
         }
      }

   }

   /**
    * A RunStateChangedNotification simply re-runs SDK initialisation through AppUtils.
    */
   private void onRunStateChanged() {
      this.initSdks();
   }

   @SuppressLint({"ObsoleteSdkInt"})
   private void applyStatusBarColor() {
      Window window = this.getWindow();
      window.addFlags(Integer.MIN_VALUE);
      window.clearFlags(67108864);
      window.setStatusBarColor(0);
      int color = Colors.activityColor(AppUtils.getAppType(), false);
      float[] hsv = new float[3];
      Color.colorToHSV(color, hsv);
      // status bar uses a darker shade of the toolbar colour
      hsv[2] = (float)((double)hsv[2] * 0.75D);
      window.setStatusBarColor(Color.HSVToColor(hsv));
   }

   /**
    * This is true when the subclass keeps the toolbar layout and the SQL cache is not ready yet.
    * Each lifecycle method checks it again to choose between the short framework-only path and the
    * full path.
    */
   private boolean isSplashRedirect() {
      return this.usesToolbarLayout() && !SqlStatement.isCacheReady();
   }

   /**
    * Depending on the device capability check, this requires either a BTLE sensor or an
    * unconnected device in SensorRegistry; a subclass that forces the banner also returns true.
    */
   private boolean needsBanner() {
      return (DeviceCapabilities.isWahooEnabled() ? WahooDevice.hasBtleSensor() : SensorRegistry.hasUnconnectedDevice()) || this.isBannerForced();
   }

   private void initSdks() {
      AppUtils.initSdks(this);
   }

   /**
    * This swaps one banner item for the next. The current item loses its owner and has its view
    * removed, then the head of bannerAds is taken, given an owner and added horizontally centred
    * at full width under the content. Each call consumes one item.
    */
   private void updateBanner() {
      SidePane banner = this.currentBanner;
      if (banner != null) {
         banner.setOwner((SidePane.Owner)null);
         View oldView = this.currentBanner.createView();
         if (oldView != null) {
            this.bannerContainer.removeView(oldView);
            this.currentBanner.onShow();
         }
      }

      // When the list is empty or null, both fields are cleared, so the last shown view stays in
      // the container while the fields no longer refer to it.
      if (AppUtils.isNotEmpty(this.bannerAds)) {
         this.currentBanner = this.bannerAds.get(0);
         this.bannerAds.remove(0);
         this.currentBanner.setOwner(new SidePane.Owner() {
         });
         View newView = this.currentBanner.createView();
         if (newView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.gravity = 1;
            this.bannerContainer.addView(newView, params);
            this.currentBanner.onHide();
         }
      } else {
         this.bannerAds = null;
         this.currentBanner = null;
      }

   }

   private void onFriendsUiEnabledChanged() {
      if (this.drawerHelper != null) {
         this.drawerHelper.rebuildMenu();
      }

   }

   private void onFriendsBadgeUpdate() {
      if (this.drawerHelper != null) {
         this.drawerHelper.rebuildMenu();
      }

   }

   void applyTheme() {
      AppUtils.applyTheme(this);
   }

   /**
    * This sets adsInitialized once, either when Bluetooth is already on or after asking to enable
    * it when the permission is granted or not needed. If the permission is missing, the flag stays
    * false and the check repeats on the next resume.
    */
   private void initAds() {
      if (!this.adsInitialized) {
         if (this.needsBanner()) {
            if (BluetoothHelper.isEnabled()) {
               this.adsInitialized = true;
            } else if (BluetoothPermission.isGrantedOrUnneeded()) {
               BluetoothHelper.requestEnable(this);
               this.adsInitialized = true;
            }
         }

      }
   }

   /**
    * This acts only when the launch intent parses as a friends jump and the friends UI is enabled.
    * If friends data is ready, it hands off to handleJumpToRun, and otherwise it starts the
    * invitation check.
    */
   private void handleFriendsConnect() {
      if (FriendsManager.parseJumpIntent(MeterApplication.getLaunchIntent()) != null) {
         if (FriendsManager.isUIEnabled()) {
            if (FriendsManager.isFriendsReady()) {
               FriendsManager.handleJumpToRun();
            } else {
               // Cleared like handleJumpToRun does, so the connect screen opens once per tap.
               MeterApplication.setLaunchIntent((Intent)null);
               FriendsConnectActivity.checkInvitation();
            }
         }
      }

   }

   /**
    * A pending import source is cleared before scheduling, so it runs once. After 0.5 s it is
    * queued as an activity-run action, so the import starts on whichever screen passes
    * runActivityQueue's foreground and toolbar check.
    */
   private void runPendingAction() {
      final BaseImporter.ImportSource source = MeterApplication.getPendingCallback();
      if (source != null) {
         MeterApplication.setPendingCallback((BaseImporter.ImportSource)null);
         this.scheduleCallback(0.5D, new DelayedRunner.Callback() {
            @Override
            void invoke(Object data) {
               MeterBaseActivity.queueActivityRun(new ActivityRunAction() {
                  @Override
                  void run(MeterBaseActivity activity) {
                     BaseImporter.startImport(source, activity);
                  }
               });
            }
         });
      }

   }

   /**
    * This is true only while a tab screen has resumed and has not yet been garbage-collected or
    * cleared by its own onDestroy.
    */
   static boolean isInstanceAlive() {
      WeakReference<MeterBaseActivity> instance = currentInstance;
      return instance != null && instance.get() != null;
   }

   /**
    * A null tab type and Section.Unknown are treated the same, and both mean the screen is not a
    * tab screen.
    */
   private boolean hasTabType() {
      return this.tabType != null && this.tabType != Section.Unknown;
   }

   /**
    * This appends without firing the notification, so the action waits for the next eligible
    * onResumeWork or queueActivityRun call.
    */
   static void addActivityRun(ActivityRunAction action) {
      activityQueue.add(action);
   }

   private static void addAnyActivityRun(AnyActivityRunAction action) {
      anyActivityQueue.add(action);
   }

   /**
    * Banner setup reads this during onCreate and recreateActivity, so it must be set in
    * onBeforeCreate or earlier to take effect.
    */
   void setForceBanner(boolean force) {
      this.forceBanner = force;
   }

   void setShowToolbar(boolean show) {
      this.showToolbar = show;
   }

   void onPauseHook() {
   }

   /**
    * This is called from onResume after foreground is set, so every queue drained here sees the
    * screen as visible. The order is fixed: pending import, friends jump, URI, plugin refresh,
    * Bluetooth, then the any, activity and tab queues.
    */
   void onResumeWork() {
      this.resumed = true;
      // Trace of the latch: onCreate sets resumePending. The first call sees resumeQueued as
      // false, so it only sets resumeQueued. The second call clears resumePending, which therefore
      // reads true during exactly the first resume.
      if (this.resumeQueued) {
         this.resumePending = false;
      }

      if (this.resumePending) {
         this.resumeQueued = true;
      }

      // firstResume is static, so only the first tab screen resumed in this process triggers
      // UploadFile.resumeAll.
      if (this.hasTabType() && firstResume) {
         UploadFile.resumeAll();
         firstResume = false;
      }

      this.runPendingAction();
      this.handleFriendsConnect();
      // The pending URI is cleared only when FriendsManager reports that it handled it, so an
      // unhandled URI is offered again on every later resume.
      Uri uri = MeterApplication.getPendingUri();
      if (uri != null && FriendsManager.handleUri(uri)) {
         MeterApplication.setPendingUri((Uri)null);
      }

      this.refreshIfReady();
      this.initAds();
      this.runAnyActivityQueue();
      this.runActivityQueue();
      this.runTabQueue();
   }

   /**
    * This only clears resumed. resumePending and the started flags are left as they are.
    */
   void markStopped() {
      this.resumed = false;
   }

   /**
    * This is the same two-step latch as onResumeWork. The first call after onCreate sets started,
    * and a later call clears startPending. recreateActivity sets startPending again and then calls
    * this, and since started is already true, the flag is cleared at once.
    */
   void markStarted() {
      if (this.started) {
         this.startPending = false;
      }

      if (this.startPending) {
         this.started = true;
      }

   }

   void finishActivity() {
      this.finish();
   }

   /**
    * Subclasses return true to make needsBanner pass regardless of sensors. This is different from
    * forceBanner, which only affects banner setup.
    */
   boolean isBannerForced() {
      return false;
   }

   /**
    * Returning false keeps the activity and tab queues from draining on this screen.
    */
   boolean shouldShowToolbar() {
      return true;
   }

   /**
    * Despite its name, this runs nothing: it asks the callback runner to drop pending callbacks
    * matching both callback and data, and does nothing before onCreate or after onDestroy.
    */
   void dispatchCallback(DelayedRunner.Callback callback, Object data) {
      if (this.callbackManager != null) {
         this.callbackManager.cancelMatching(callback, data);
      }

   }

   boolean isActivityResumed() {
      return this.resumed;
   }

   boolean isResumePending() {
      return this.resumePending;
   }

   boolean isStartPending() {
      return this.startPending;
   }

   boolean isModal() {
      return this.modal;
   }

   void onContentReady() {
   }

   /**
    * This is the NotificationCenter entry point. It routes known names to handlers, and any other
    * name, including subscribed ones without a case, falls to default and does nothing.
    */
   @Override
   public void put(String name, Object data) {
      switch(name) {
      case "LanguageLocaleChangedNotification":
         this.onLanguageChanged();
         break;
      case "MeterActivityRunFromAnyActivityNotification":
         this.runAnyActivityQueue();
         break;
      case "MeterActivityRunFromTabNotification":
         this.runTabQueue();
         break;
      case "FriendsUIEnabledChangedNotification":
         this.onFriendsUiEnabledChanged();
         break;
      case "FriendsUpdateTabBadgeNotification":
         this.onFriendsBadgeUpdate();
         break;
      case "RunStateChangedNotification":
         this.onRunStateChanged();
         break;
      case "SignInNotification":
         this.refreshIfReady();
         break;
      case "ABApplicationWillTerminateNotification":
         this.finishActivity();
         break;
      case "MeterActivityRunFromActivityNotification":
         this.runActivityQueue();
         break;
      default:
         break;
      }

   }

   /**
    * Request code 990 is handled here and is not forwarded. Every other result goes to each
    * non-null fragment in the support fragment manager's top-level list.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode != 990) {
         Iterator<Fragment> fragments = this.getSupportFragmentManager().getFragments().iterator();

         while(fragments.hasNext()) {
            Fragment fragment = fragments.next();
            if (fragment != null) {
               fragment.onActivityResult(requestCode, resultCode, data);
            }
         }
      } else {
         if (resultCode == Activity.RESULT_OK) {
            NotificationCenter.fire("DeviceSubsystemStateChangedNotification");
         }

      }
   }

   /**
    * The framework's back handling runs first, with argument and state exceptions logged rather
    * than thrown. After that, the fragments' resume hooks run and the screen either returns to the
    * Stopwatch tab or finishes.
    */
   @Override
   public void onBackPressed() {
      Iterator<Fragment> fragments;
      try {
         super.onBackPressed();
      } catch (IllegalArgumentException e) {
         AppLog.logFormatted("MeterActivityOnBackPressed", "exception, %s", new Object[]{e.toString()});
      } catch (IllegalStateException e) {
         AppLog.logFormatted("MeterActivityOnBackPressed", "exception, %s", new Object[]{e.toString()});
      }

      // Every ObservingFragment is told it is resuming, since back navigation may have popped a
      // fragment off the stack above it.
      fragments = this.getSupportFragmentManager().getFragments().iterator();

      while(fragments.hasNext()) {
         Fragment fragment = fragments.next();
         if (fragment != null && fragment instanceof ObservingFragment) {
            ((ObservingFragment)fragment).onResumeHook();
         }
      }

      // From any known tab other than Stopwatch, back opens the Stopwatch tab. From Stopwatch or
      // from a non-tab screen, the activity finishes.
      if (this.tabType != null && this.tabType != Section.Unknown && this.tabType != Section.Stopwatch) {
         MeterApplication.openTab(Section.Stopwatch, this, false);
      } else {
         this.finish();
      }

   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      if (this.drawerHelper != null) {
         this.drawerHelper.onConfigChanged(configuration);
      }

   }

   /**
    * On the splash path, super.onCreate gets a null bundle so no saved fragments are restored, and
    * then the splash screen is launched. Otherwise theme and SDK setup must come before
    * super.onCreate, and setContentView must follow reading the intent, because it uses tabType.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      Trace.trace(this.getClass().getSimpleName() + ".onCreate");
      if (this.isSplashRedirect()) {
         super.onCreate((Bundle)null);
         AppUtils.launchActivity(this, new Intent(this, SplashMainActivity.class), this.getClass().getSimpleName());
         this.finish();
      } else {
         this.initSdks();
         this.applyTheme();
         this.onBeforeCreate();
         super.onCreate(savedInstanceState);
         // Both pending flags start as true here, which arms the latches in markStarted and
         // onResumeWork.
         this.startPending = true;
         this.resumePending = true;
         MeterBaseActivity.ActivityIntentExtras extras = new MeterBaseActivity.ActivityIntentExtras(this.getIntent());
         this.tabType = extras.getTabType();
         this.modal = extras.isModal();
         this.callbackManager = new DelayedRunner();
         NotificationCenter.subscribe("AnimateCaseAwayNotification", this);
         NotificationCenter.subscribe("LanguageLocaleChangedNotification", this);
         NotificationCenter.subscribe("FriendsUpdateTabBadgeNotification", this);
         NotificationCenter.subscribe("FriendsUIEnabledChangedNotification", this);
         NotificationCenter.subscribe("RunStateChangedNotification", this);
         NotificationCenter.subscribe("MeterActivityRunFromAnyActivityNotification", this);
         NotificationCenter.subscribe("MeterActivityRunFromActivityNotification", this);
         NotificationCenter.subscribe("MeterActivityRunFromTabNotification", this);
         NotificationCenter.subscribe("SignInNotification", this);
         // The subclass's view is built before banner setup so that it can be wrapped in the
         // banner container.
         View content = this.createContentView();
         if (Ticket.isUsable() && (this.hasTabType() || this.forceBanner)) {
            this.bannerAds = (new ActivityDelegateImpl(this, PromoStage.Banner)).getItems();
            if (AppUtils.isNotEmpty(this.bannerAds)) {
               this.bannerContainer = new LinearLayout(this.getActivityContext());
               this.bannerContainer.setOrientation(1);
               // The content gets zero height and weight 1, so it stretches to fill whatever
               // height the banner view leaves in the container.
               LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
               this.bannerContainer.addView(content, params);
               this.setContentView(this.bannerContainer);
               this.updateBanner();
            } else {
               this.setContentView(content);
            }
         } else {
            this.setContentView(content);
         }

         this.onContentReady();

         // Dead weak references are removed in place and i is stepped back so the next entry is
         // not skipped. With [dead, B], i=0 removes the dead entry, i becomes -1 and then 0, and B
         // is called.
         for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
            LifecycleListener listener = this.lifecycleListeners.get(i).get();
            if (listener == null) {
               this.lifecycleListeners.remove(i);
               --i;
            } else {
               listener.onCreate(savedInstanceState);
            }
         }

      }
   }

   /**
    * On the full path, listeners are notified before teardown. The drawer, toolbar, callback
    * runner, subscriptions and banner are then released so that static NotificationCenter state no
    * longer refers to this instance.
    */
   @Override
   protected void onDestroy() {
      if (this.isSplashRedirect()) {
         super.onDestroy();
      } else {
         for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
            LifecycleListener listener = this.lifecycleListeners.get(i).get();
            if (listener == null) {
               this.lifecycleListeners.remove(i);
               --i;
            } else {
               listener.onDestroy();
            }
         }

         this.drawerHelper = null;
         if (this.toolbar != null) {
            this.toolbar.removeAllViews();
            this.toolbar = null;
         }

         this.tabType = null;
         if (this.callbackManager != null) {
            this.callbackManager.cancelAll();
            this.callbackManager = null;
         }

         // Unsubscribing is required because the static queues' notifications would otherwise keep
         // reaching a destroyed screen.
         NotificationCenter.unsubscribeAll(this);
         if (this.bannerContainer != null) {
            this.bannerContainer.removeAllViews();
            this.bannerContainer = null;
         }

         this.bannerAds = null;
         if (this.currentBanner != null) {
            this.currentBanner.onShow();
            this.currentBanner = null;
         }

         if (currentInstance != null && currentInstance.get() == this) {
            currentInstance = null;
         }

         // An empty view replaces the content through the framework method, bypassing the
         // override, so no drawer or toolbar is rebuilt while the old hierarchy is detached.
         super.setContentView(new View(this));

         // Argument, null-pointer and state exceptions from the framework's destroy are logged
         // rather than thrown.
         try {
            super.onDestroy();
         } catch (IllegalArgumentException e) {
            AppLog.logFormatted("MeterActivity.onDestroy", "exception, %s", new Object[]{e.toString()});
         } catch (NullPointerException e) {
            AppLog.logFormatted("MeterActivity.onDestroy", "exception, %s", new Object[]{e.toString()});
         } catch (IllegalStateException e) {
            AppLog.logFormatted("MeterActivity.onDestroy", "exception, %s", new Object[]{e.toString()});
         }

      }
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();

      for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
         LifecycleListener listener = this.lifecycleListeners.get(i).get();
         if (listener == null) {
            this.lifecycleListeners.remove(i);
            --i;
         } else {
            listener.onLowMemory();
         }
      }

   }

   /**
    * When a drawer exists, every item, including home, goes to the drawer toggle and its result is
    * returned, so onHomeSelected runs only on screens without a drawer.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (this.drawerHelper != null) {
         return this.drawerHelper.onOptionsSelected(item);
      } else {
         if (item.getItemId() == android.R.id.home) {
            this.onHomeSelected();
            return true;
         } else {
            return super.onOptionsItemSelected(item);
         }
      }
   }

   /**
    * foreground is cleared before listeners run, so any queue action fired while the screen pauses
    * is not drained here.
    */
   @Override
   protected void onPause() {
      if (this.isSplashRedirect()) {
         super.onPause();
      } else {
         this.foreground = false;

         for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
            LifecycleListener listener = this.lifecycleListeners.get(i).get();
            if (listener == null) {
               this.lifecycleListeners.remove(i);
               --i;
            } else {
               listener.onPause();
            }
         }

         if (this.currentBanner != null) {
            this.currentBanner.onResume();
         }

         this.onPauseHook();
         super.onPause();
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      if (this.drawerHelper != null) {
         this.drawerHelper.onPostCreateDrawer(savedInstanceState);
      }

   }

   /**
    * After the framework handles the permission result, it is passed on to PluginQueue.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      PluginQueue.dispatchResult(permissions, grantResults);
   }

   /**
    * Theme and SDKs are applied again on every resume. foreground must be true before
    * onResumeWork, because each queue drain checks it.
    */
   @Override
   protected void onResume() {
      if (this.isSplashRedirect()) {
         super.onResume();
      } else {
         this.initSdks();
         this.applyTheme();

         try {
            super.onResume();
         } catch (IllegalArgumentException e) {
            AppLog.logFormatted("MeterActivity.onResume", "exception, %s", new Object[]{e.toString()});
         } catch (IllegalStateException e) {
            AppLog.logFormatted("MeterActivity.onResume", "exception, %s", new Object[]{e.toString()});
         }

         this.foreground = true;
         // Only tab screens register themselves as the current instance.
         if (this.hasTabType()) {
            currentInstance = new WeakReference<>(this);
         }

         if (this.currentBanner != null) {
            this.currentBanner.onPause();
         }

         this.onResumeWork();

         for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
            LifecycleListener listener = this.lifecycleListeners.get(i).get();
            if (listener == null) {
               this.lifecycleListeners.remove(i);
               --i;
            } else {
               listener.onResume();
            }
         }

      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
         LifecycleListener listener = this.lifecycleListeners.get(i).get();
         if (listener == null) {
            this.lifecycleListeners.remove(i);
            --i;
         } else {
            listener.onSaveInstanceState(outState);
         }
      }

   }

   /**
    * Both branches call the framework's onStart with the same exception logging. Only the full
    * path also advances the start latch and notifies listeners.
    */
   @Override
   protected void onStart() {
      if (this.isSplashRedirect()) {
         try {
            super.onStart();
         } catch (IllegalArgumentException e) {
            AppLog.logFormatted("MeterActivity.onStart", "exception, %s", new Object[]{e.toString()});
         } catch (IllegalStateException e) {
            AppLog.logFormatted("MeterActivity.onStart", "exception, %s", new Object[]{e.toString()});
         }

      } else {
         try {
            super.onStart();
         } catch (IllegalArgumentException e) {
            AppLog.logFormatted("MeterActivity.onStart", "exception, %s", new Object[]{e.toString()});
         } catch (IllegalStateException e) {
            AppLog.logFormatted("MeterActivity.onStart", "exception, %s", new Object[]{e.toString()});
         }

         this.markStarted();

         for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
            LifecycleListener listener = this.lifecycleListeners.get(i).get();
            if (listener == null) {
               this.lifecycleListeners.remove(i);
               --i;
            } else {
               listener.onStart();
            }
         }

      }
   }

   /**
    * Listeners hear onStop before resumed is cleared and before the framework stops, and any
    * exception from the framework is logged.
    */
   @Override
   protected void onStop() {
      if (this.isSplashRedirect()) {
         super.onStop();
      } else {
         for(int i = 0; i < this.lifecycleListeners.size(); ++i) {
            LifecycleListener listener = this.lifecycleListeners.get(i).get();
            if (listener == null) {
               this.lifecycleListeners.remove(i);
               --i;
            } else {
               listener.onStop();
            }
         }

         this.markStopped();

         try {
            super.onStop();
         } catch (Exception e) {
            AppLog.logFormatted(this.getClass().getSimpleName() + ".onStop", "exception, %s", new Object[]{e.toString()});
         }
      }

   }

   /**
    * This returns the screen's own view. onCreate and recreateActivity wrap it in a banner
    * container or a drawer or toolbar layout.
    */
   abstract View createContentView();

   void onNavigationReselected() {
   }

   /**
    * This is reached from the home item only on screens without a drawer. It calls each
    * ObservingFragment's stop hook, then applies the same Stopwatch-or-finish rule as back.
    */
   void onHomeSelected() {
      Iterator<Fragment> fragments = this.getSupportFragmentManager().getFragments().iterator();

      while(fragments.hasNext()) {
         Fragment fragment = fragments.next();
         if (fragment != null && fragment instanceof ObservingFragment) {
            ((ObservingFragment)fragment).onStopHook();
         }
      }

      if (this.tabType != null && this.tabType != Section.Unknown && this.tabType != Section.Stopwatch) {
         MeterApplication.openTab(Section.Stopwatch, this, false);
      } else {
         this.finish();
      }

   }

   void onLanguageChanged() {
      if (this.drawerHelper != null) {
         this.drawerHelper.rebuildMenu();
      }

   }

   /**
    * A tab type gives the drawer layout, showToolbar gives the simple toolbar layout, and
    * otherwise the view is set as is. The status bar colour is applied in every branch, and banner
    * setup passes its container through here, so the banner ends up inside the drawer or toolbar
    * frame.
    */
   @Override
   public void setContentView(View view) {
      View root;
      // A new drawer helper is created on each call, so recreateActivity replaces the previous
      // drawer and its toggle.
      if (this.hasTabType()) {
         this.drawerHelper = new MeterBaseActivity.NavDrawerHelper(this.tabType);
         root = this.drawerHelper.buildDrawerView(this, view);
         this.applyStatusBarColor();
         super.setContentView(root);
      } else if (this.showToolbar) {
         root = this.getLayoutInflater().inflate(R.layout.activity_other, (ViewGroup)null);
         this.toolbar = (Toolbar)root.findViewById(R.id.toolbar);
         this.toolbar.setBackgroundColor(Colors.activityColor(AppUtils.getAppType(), false));
         ViewGroup contentParent = (FrameLayout)root.findViewById(R.id.content_parent);
         contentParent.removeAllViews();
         contentParent.addView(view);
         this.setSupportActionBar(this.toolbar);
         AppUtils.setHomeAsUpEnabled(this, true);
         this.applyStatusBarColor();
         super.setContentView(root);
      } else {
         super.setContentView(view);
         this.applyStatusBarColor();
      }

   }

   void onBeforeCreate() {
   }

   /**
    * The delay is in seconds and no data is attached. Calls made before onCreate or after
    * onDestroy are dropped without any error.
    */
   void scheduleCallback(double delaySeconds, DelayedRunner.Callback callback) {
      if (this.callbackManager != null) {
         this.callbackManager.postDelayedWithData(delaySeconds, (Object)null, callback);
      }

   }

   /**
    * This rebuilds the content on the existing activity without calling the framework's onCreate.
    * It repeats the content and banner part of onCreate but does not resubscribe, re-read the
    * intent or notify listeners.
    */
   void recreateActivity() {
      Trace.trace(this.getClass().getSimpleName() + ".recreateActivity");
      this.onBeforeCreate();
      this.startPending = true;
      this.resumePending = true;
      View content = this.createContentView();
      if (Ticket.isUsable() && (this.hasTabType() || this.forceBanner)) {
         this.bannerAds = (new ActivityDelegateImpl(this, PromoStage.Banner)).getItems();
         if (AppUtils.isNotEmpty(this.bannerAds)) {
            this.bannerContainer = new LinearLayout(this.getActivityContext());
            this.bannerContainer.setOrientation(1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0F);
            this.bannerContainer.addView(content, params);
            this.setContentView(this.bannerContainer);
            this.updateBanner();
         } else {
            this.setContentView(content);
         }
      } else {
         this.setContentView(content);
      }

      this.onContentReady();
      // started is already true from onStart at this point, so this call only clears startPending.
      this.markStarted();
   }

   Context getActivityContext() {
      return this;
   }

   FragmentManager getHostFragmentManager() {
      return this.getSupportFragmentManager();
   }

   /**
    * Only a weak reference is stored, and the same listener added twice is called twice.
    */
   void addLifecycleListener(LifecycleListener listener) {
      this.lifecycleListeners.add(new WeakReference<>(listener));
   }

   /**
    * Subclasses return false to make isSplashRedirect false even when the cache is not ready.
    */
   boolean usesToolbarLayout() {
      return true;
   }

   /**
    * This wraps an intent and reads or writes extras whose keys are prefixed with the app package
    * name, so the screen being launched and the one reading the extras agree on key names.
    */
   static class ActivityIntentExtras {
      private final Context appContext;
      Class<?> targetClass;
      private Intent intent;
      private String prefix;

      ActivityIntentExtras(Class<?> targetClass) {
         this.targetClass = targetClass;
         this.appContext = MeterApplication.getContext();
         this.setIntent(new Intent(this.appContext, targetClass));
      }

      ActivityIntentExtras(Intent intent) {
         this.appContext = MeterApplication.getContext();
         this.setIntent(intent);
      }

      /**
       * The prefix is the package name followed by a dot. If getPackageName returns p, the key
       * "modal" becomes "p.modal".
       */
      private void setIntent(Intent intent) {
         this.intent = intent;
         this.prefix = this.appContext.getPackageName() + ".";
      }

      String prefixedKey(String key) {
         return this.prefix.concat(key);
      }

      Class<?> getTargetClass() {
         return this.targetClass;
      }

      Intent getIntent2() {
         return this.intent;
      }

      boolean isModal() {
         return this.getIntent2().getBooleanExtra(this.prefixedKey("modal"), false);
      }

      /**
       * When the tabNumber extra is missing, the value of Section.Unknown is used, which
       * hasTabType treats as no tab.
       */
      Section getTabType() {
         return Section.fromValue(this.getIntent2().getIntExtra(this.prefixedKey("tabNumber"), Section.Unknown.getValue()));
      }

      /**
       * -1 means no index was set, and the launch methods then leave the new intent's index alone.
       */
      int getActivityIndex() {
         return this.getIntent2().getIntExtra(this.prefixedKey("activityIndex"), -1);
      }

      void setModal(boolean modal) {
         this.getIntent2().putExtra(this.prefixedKey("modal"), modal);
      }

      void putExtraString(String key, String value) {
         this.getIntent2().putExtra(this.prefixedKey(key), value);
      }

      void setActivityIndex(int index) {
         this.getIntent2().putExtra(this.prefixedKey("activityIndex"), index);
      }

      void setTabType(Section tab) {
         this.getIntent2().putExtra(this.prefixedKey("tabNumber"), tab.getValue());
      }

      /**
       * Opens the screen in its editing state, as a plan's Done/Edit menu asks.
       */
      void setEditing(boolean editing) {
         this.getIntent2().putExtra(this.prefixedKey("editing"), editing);
      }

      boolean isEditing() {
         return this.getIntent2().getBooleanExtra(this.prefixedKey("editing"), false);
      }

      /**
       * This chains the activity index: if the launching activity's intent has index 2, the new
       * intent gets 3. A context that is not an Activity, or a caller with index -1, leaves the
       * index unchanged.
       */
      void launch(Context context) {
         if (context instanceof Activity) {
            Activity activity = (Activity)context;
            MeterBaseActivity.ActivityIntentExtras current = new MeterBaseActivity.ActivityIntentExtras(activity.getIntent());
            int index = current.getActivityIndex();
            if (index >= 0) {
               this.setActivityIndex(index + 1);
            }
         }

         AppUtils.launchActivity(context, this.getIntent2(), this.getTargetClass().getSimpleName());
      }

      /**
       * If the fragment is not attached to an activity, nothing is launched and no error is
       * raised.
       */
      void launchFromFragment(Fragment fragment, int requestCode) {
         Activity activity = fragment.getActivity();
         if (activity != null) {
            MeterBaseActivity.ActivityIntentExtras current = new MeterBaseActivity.ActivityIntentExtras(activity.getIntent());
            int index = current.getActivityIndex();
            if (index >= 0) {
               this.setActivityIndex(index + 1);
            }

            AppUtils.launchActivityFromFragment(fragment, this.getIntent2(), requestCode, this.getTargetClass().getSimpleName());
         }

      }

      /**
       * Unlike launch, this requires a non-null activity, because its intent is read directly.
       */
      void launchForResult(Activity activity, int requestCode) {
         MeterBaseActivity.ActivityIntentExtras current = new MeterBaseActivity.ActivityIntentExtras(activity.getIntent());
         int index = current.getActivityIndex();
         if (index >= 0) {
            this.setActivityIndex(index + 1);
         }

         AppUtils.launchActivityForResult(activity, this.getIntent2(), requestCode, this.getTargetClass().getSimpleName());
      }

      Intent intent() {
         return this.getIntent2();
      }

      void setFinishOnSelect(boolean finishOnSelect) {
         this.getIntent2().putExtra(this.prefixedKey("finishOnSelect"), finishOnSelect);
      }

      void start(Context context) {
         this.launch(context);
      }

      void startForResult(Activity activity, int requestCode) {
         this.launchForResult(activity, requestCode);
      }
   }

   /**
    * This uses the same package-prefixed key scheme as ActivityIntentExtras, but over an intent
    * with no target class.
    */
   static class AppIntentHelper {
      private final Context appContext;
      private Intent intent;
      private String prefix;

      AppIntentHelper() {
         this.appContext = MeterApplication.getContext();
         this.setIntent(new Intent());
      }

      AppIntentHelper(Intent intent) {
         this.appContext = MeterApplication.getContext();
         this.setIntent(intent);
      }

      private void setIntent(Intent intent) {
         this.intent = intent;
         this.prefix = this.appContext.getPackageName() + ".";
      }

      String prefixedKey(String key) {
         return this.prefix.concat(key);
      }

      Intent getIntent3() {
         return this.intent;
      }
   }

   /**
    * These methods mirror the activity callbacks. Each one is called from the matching override,
    * on the full path only, after any dead references have been pruned.
    */
   interface LifecycleListener {
      void onCreate(Bundle savedInstanceState);

      void onDestroy();

      void onLowMemory();

      void onPause();

      void onResume();

      void onSaveInstanceState(Bundle outState);

      void onStart();

      void onStop();
   }

   /**
    * This inner helper builds the drawer screen, sets the outer toolbar, and turns navigation taps
    * into tab changes, which makes it valid only while its activity lives.
    */
   final class NavDrawerHelper implements NavigationView.OnNavigationItemSelectedListener {
      private final Handler handler;
      private final Section currentTab;
      private final long delayMillis = 350L;
      private DrawerLayout drawerLayout;
      private Menu menu;
      private ActionBarDrawerToggle drawerToggle;

      NavDrawerHelper(Section currentTab) {
         this.handler = new Handler();
         this.currentTab = currentTab;
      }

      /**
       * The item is checked and the drawer closed at once, but the tab switch waits 350 ms on the
       * handler. The runnable opens the tab when the item's section differs from this screen's
       * tab, and otherwise calls onNavigationReselected.
       */
      @Override
      public boolean onNavigationItemSelected(final MenuItem item) {
         item.setChecked(true);

         try {
            this.drawerLayout.closeDrawer(8388611);
         } catch (NullPointerException e) {
            AppLog.logFormatted("MeterActivity.onNavigationItemSelected", "exception, %s", new Object[]{e.toString()});
         }

         Runnable openSelected = new Runnable() {
            @Override
            public void run() {
               // Menu item ids are Section values set in rebuildMenu, so this maps the tap back to
               // its section.
               Section selected = Section.fromValue(item.getItemId());
               if (selected != NavDrawerHelper.this.currentTab) {
                  MeterApplication.openTab(selected, MeterBaseActivity.this, false);
               } else {
                  MeterBaseActivity.this.onNavigationReselected();
               }

               NavDrawerHelper.this.drawerLayout.closeDrawers();
            }
         };
         this.handler.postDelayed(openSelected, 350L);
         return true;
      }

      /**
       * This inflates the drawer layout, puts the content in its frame, adds a built-in header
       * with the icon and app name, and installs the toolbar and toggle. The menu must exist
       * before rebuildMenu runs.
       */
      View buildDrawerView(MeterBaseActivity activity, View content) {
         View root = MeterBaseActivity.this.getLayoutInflater().inflate(R.layout.activity_main, (ViewGroup)null);
         this.drawerLayout = (DrawerLayout)root.findViewById(R.id.drawer_layout);
         MeterBaseActivity.this.toolbar = (Toolbar)root.findViewById(R.id.toolbar);
         MeterBaseActivity.this.toolbar.setBackgroundColor(Colors.activityColor(AppUtils.getAppType(), false));
         NavigationView navigationView = (NavigationView)root.findViewById(R.id.navigation);
         ViewGroup contentParent = (FrameLayout)root.findViewById(R.id.content_parent);
         contentParent.removeAllViews();
         contentParent.addView(content);
         // The header is 70 dp tall, with a 36 dp row 17 dp above its bottom holding the icon at
         // 10 dp from the left and the title from 50 dp.
         RelativeLayout header = new RelativeLayout(activity);
         header.setLayoutParams(new RelativeLayout.LayoutParams(-1, AppUtils.dpToPx(70)));
         header.setBackgroundColor(Colors.activityColor(AppUtils.getAppType(), false));
         RelativeLayout titleRow = new RelativeLayout(activity);
         RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(-1, AppUtils.dpToPx(36));
         rowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         rowParams.bottomMargin = AppUtils.dpToPx(17);
         titleRow.setLayoutParams(rowParams);
         header.addView(titleRow);
         ImageView icon = new ImageView(MeterBaseActivity.this.getActivityContext());
         icon.setImageDrawable(AppUtils.getAppIconDrawable());
         titleRow.addView(icon);
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dpToPx(36), AppUtils.dpToPx(36));
         params.leftMargin = AppUtils.dpToPx(10);
         icon.setLayoutParams(params);
         TextView title = new TextView(activity);
         params = new RelativeLayout.LayoutParams(-1, -2);
         params.leftMargin = AppUtils.dpToPx(50);
         params.rightMargin = AppUtils.dpToPx(8);
         params.bottomMargin = AppUtils.dpToPx(8);
         params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         title.setLayoutParams(params);
         title.setText(AppUtils.getAppName());
         title.setTextColor(Color.WHITE);
         title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
         titleRow.addView(title);
         navigationView.addHeaderView(header);
         MeterBaseActivity.this.setSupportActionBar(MeterBaseActivity.this.toolbar);
         navigationView.setNavigationItemSelectedListener(this);
         this.menu = navigationView.getMenu();
         // The menu is filled only after getMenu has stored it, since rebuildMenu clears and
         // refills this field.
         this.rebuildMenu();
         this.drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, MeterBaseActivity.this.toolbar, R.string.drawer_description_open, R.string.drawer_description_close) {
            // keeps the drawer icon from animating while the drawer slides
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
               super.onDrawerSlide(drawerView, 0.0F);
            }
         };

         // A missing drawer layout is logged here rather than thrown, although syncState below
         // still runs.
         try {
            this.drawerLayout.setDrawerListener(this.drawerToggle);
         } catch (NullPointerException e) {
            AppLog.logFormatted("MeterActivity.getDrawerLayout", "exception, %s", new Object[]{e.toString()});
         }

         this.drawerToggle.syncState();
         AppUtils.setHomeAsUpEnabled(activity, true);
         AppUtils.setHomeButtonEnabled(activity, true);
         return root;
      }

      /**
       * The toggle exists only after buildDrawerView, and these delegates assume that call has
       * already happened.
       */
      void onConfigChanged(Configuration configuration) {
         this.drawerToggle.onConfigurationChanged(configuration);
      }

      boolean onOptionsSelected(MenuItem item) {
         return this.drawerToggle.onOptionsItemSelected(item);
      }

      void onPostCreateDrawer(Bundle savedInstanceState) {
         this.drawerToggle.syncState();
      }

      /**
       * This rebuilds the whole drawer menu. Section ids are recorded into an EventLog model under
       * five group markers, then each group's entries become menu items in that group, in order.
       */
      void rebuildMenu() {
         EventLog model = EventLog.create();
         // Each startMarker begins a new menu group, and the group index used below is the
         // marker's position.
         model.startMarker();
         model.addKey(Section.Stopwatch.getValue());
         model.addKey(Section.Map.getValue());
         model.addKey(Section.Graphs.getValue());
         model.addKey(Section.Settings.getValue());
         model.startMarker();
         model.addKey(Section.Calendar.getValue());
         model.addKey(Section.History.getValue());
         model.addKey(Section.Routes.getValue());
         model.addKey(Section.Activities.getValue());
         model.startMarker();
         if (FriendsManager.isUIEnabled()) {
            model.addKey(Section.Friends.getValue());
         }

         model.addKey(Section.EmailUpdates.getValue());
         model.addKey(Section.Twitter.getValue());
         // For a walking workout, the two linked-service entries appear in the opposite order, and
         // each is still shown only when its own check allows it.
         if (AppUtils.getWorkoutType() == ActivityType2.Walk) {
            if (MyFitnessPalLink.isAllowed()) {
               model.addKey(Section.MyFitnessPal.getValue());
            }

            model.addKey(Section.Strava.getValue());
         } else {
            model.addKey(Section.Strava.getValue());
            if (MyFitnessPalLink.isAllowed()) {
               model.addKey(Section.MyFitnessPal.getValue());
            }
         }

         model.startMarker();
         model.addKey(Section.Upgrade.getValue());
         if (FeatureGate.isEnabled(Feature.Backup)) {
            model.addKey(Section.Backup.getValue());
         }

         if (FeatureGate.isEnabled(Feature.AppleWatch)) {
            model.addKey(Section.AppleWatch.getValue());
         }

         if (FeatureGate.isSupportedOnPlatform(Feature.Sensors)) {
            model.addKey(Section.Sensors.getValue());
         }

         model.addKey(Section.ZoneSets.getValue());
         model.addKey(Section.Plans.getValue());
         model.startMarker();
         model.addKey(Section.Help.getValue());
         if (AppUtils.isSupportOption(1) || AppUtils.isSupportOption(2)) {
            model.addKey(Section.Support.getValue());
         }

         model.addKey(Section.About.getValue());
         // The old items are cleared first, so repeated rebuilds from language or friends
         // notifications do not duplicate entries.
         this.menu.clear();

         for(int group = 0; group < model.markerCount(); ++group) {
            for(int position = 0; position < model.countInMarker(group); ++position) {
               int itemId = model.findIdByPair(group, position);
               Section section = Section.fromValue(itemId);
               // Sections with no MainTab are skipped without adding an item.
               MainTab tab = MainTab.findByType(section);
               if (tab != null) {
                  String title = tab.getTitle();
                  if (section == Section.Friends) {
                     // A positive run count is added to the title, so a count of 3 turns title T
                     // into "T (3)", and a count of 0 leaves it as is.
                     int runCount = FriendsManager.countRuns();
                     if (runCount > 0) {
                        title = title + AppUtils.format(" (%d)", new Object[]{runCount});
                     }
                  }

                  MenuItem menuItem = this.menu.add(group, itemId, 0, title);
                  // Checking is exclusive only within a group, so an item in one group and an item
                  // in another could both be checked.
                  this.menu.setGroupCheckable(group, true, true);
                  menuItem.setIcon(AppUtils.loadIcon(tab.getIconAsset()));
                  // The item for the application's selected tab starts checked.
                  if (section == MeterApplication.getSelectedTab()) {
                     menuItem.setChecked(true);
                  }
               }
            }
         }

      }
   }

   /**
    * These actions drain only on a foreground tab screen whose toolbar check passes.
    */
   abstract static class TabRunAction {
      abstract void run(MeterBaseActivity activity);
   }

   /**
    * These actions drain on any foreground screen whose toolbar check passes.
    */
   abstract static class ActivityRunAction {
      abstract void run(MeterBaseActivity activity);
   }

   /**
    * These actions drain on any foreground screen, with no other condition.
    */
   abstract static class AnyActivityRunAction {
      abstract void run(MeterBaseActivity activity);
   }
}
