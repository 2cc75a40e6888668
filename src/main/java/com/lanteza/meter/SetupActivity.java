/*
 * Runs the first-launch onboarding flow as a ViewPager of screens from
 * OnboardingScreen.createScreens, moved by Previous, Next and Done from the options menu or from
 * app command notifications. initialize must run first; it fills the static page list and decides
 * from the page flags and remote config whether setup is finished. Navigation skips screens that
 * are neither completed nor due to show. Moving forward and finishing both check a stored consent
 * version first, show a consent dialog if needed, and resume the blocked step through a delayed
 * check once consent is given.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setup experience.
 */
public final class SetupActivity extends MeterBaseActivity
{
    /**
     * Launch descriptor for this activity.
     */
    static final class SetupRoute extends MeterBaseActivity.ActivityIntentExtras {
        SetupRoute() {super(SetupActivity.class);}
    }

    /**
     * Fixed for the process, so every instance gives the pager the same id; FragmentPagerAdapter
     * names its fragments by container id, which lets restored fragments be matched again.
     */
    private static final int contentId = AppUtils.generateViewId();
    /**
     * Static state set by initialize and shared across instances; pages must be filled before the
     * activity builds its content.
     */
    private static boolean setupFinished;
    private static boolean setupPending;
    private static ArrayList<OnboardingScreen> pages;

    /** the current selected page */
    private int currentIndex;

    /** the pager */
    private ViewPager pager;
    /**
     * Single listener for the three app command notifications, removed in onDestroy.
     */
    private ValueSink notifier;

    private void finishSetup() {
        // Checked first so finishing cannot bypass consent; the flag lets the delayed consent
        // check call finishSetup again after acceptance.
        if (needsConsentUpdate()) {
            showConsentDialog();
            awaitingConsentDone = true;
            awaitingConsentNext = false;
        } else {
            // Guarded so a null list or an index outside it just skips marking the page seen.
            OnboardingScreen currentPage = (pages != null && currentIndex >= 0 && currentIndex < pages.size())
                    ? pages.get(currentIndex) : null;
            if (currentPage != null)
                currentPage.markSeen();
            setupFinished = true;
            finish();
            NotificationCenter.fire("SetupDoneNotification");
            Analytics.logEvent("ab_setup_end");
        }
    }

    /**
     * Returns the first page that is completed or due to show, or -1 if there is none.
     */
    private int findFirstActionable() {
        int i = 0;
        for (i = 0; i < pages.size(); i++) {
            final OnboardingScreen page = pages.get(i);
            if (page.isCompleted() || page.shouldShow())
                break;
        }
        return i < pages.size() ? i : -1;
    }

    /**
     * Record which action was blocked on consent so scheduleConsentCheck resumes the right one;
     * goNext and finishSetup each set one flag and clear the other.
     */
    private boolean awaitingConsentNext;
    private boolean awaitingConsentDone;

    private void showConsentDialog() {
        final AppAlertDialog dlg = new AppAlertDialog(getActivityContext());
        dlg.setTitle(AppUtils.localize("UserConsentTitle"));
        dlg.setMessage(AppUtils.format(AppUtils.localize("UserConsentAlertMessageFmt"), AppUtils.getAppName()));
        // The negative button opens the full consent screen modally rather than declining;
        // returning from it goes through onResume's consent check.
        dlg.setNegativeLabel(AppUtils.localize("View"));
        dlg.setPositiveLabel(AppUtils.localize("UserConsentAccept"));
        dlg.setListener(new AppAlertDialog.AlertDialogListener() {
            @Override
            void onNegative() {
                final MeterBaseActivity.ActivityIntentExtras launch = new UserConsentActivity.ConsentKey();
                launch.setModal(true);
                launch.launch(getActivityContext());
                Analytics.logEvent("ab_user_consent_view");
            }

            @Override
            void onPositive() {
                // Accepting also schedules the check, so the blocked step continues without
                // another tap.
                UserConsentActivity.acceptConsent();
                scheduleConsentCheck();
            }
        });
        dlg.show();
    }

    static void initialize() {
        Trace.trace("SetupActivity.initialize");
        pages = OnboardingScreen.createScreens();

		int showCount = 0;
        for (int i = 0; i < pages.size(); i++) {
            final OnboardingScreen page = pages.get(i);
            if (page.shouldShow())
                showCount += 1;
        }

        // Defaults to finished; it becomes unfinished only when some page wants to show and either
        // no config exists or config.setup.setupEnabled is true. With one showable page and a
        // config lacking the setup object, getJSONObject throws and setup stays finished.
        setupFinished = true;
        if (showCount > 0) {
            final JSONObject config = AppConfig.getConfig();
            if (config != null) {
                try {
                    final JSONObject setup = config.getJSONObject("setup");
                    if (setup.has("setupEnabled") && setup.getBoolean("setupEnabled") == true) {
                        setupFinished = false;
                    }
                }
                catch(JSONException e) {
                }
            } else {
                setupFinished = false;
            }
        }

        // Holds the inverse of setupFinished as it stood right after initialize.
        setupPending = !setupFinished;
    }

    static boolean isSetupRequired() {
        return setupFinished;
    }

    private boolean needsConsentUpdate() {
        // Reads the stored consent version from the single meter row, key 1; any value below 2
        // means the consent dialog must be shown.
        final SqlStatement st = new SqlStatement("SELECT userConsentVersion FROM meter WHERE key=1");
        st.step();
        int consent = st.getInt();
        st.close();
        return consent < 2;
    }

    private void goNext() {
        if (needsConsentUpdate()) {
            showConsentDialog();
            awaitingConsentNext = true;
            awaitingConsentDone = false;
        } else {
            final int pos = findNextIndex();
            if (pos >= 0) {
                // The page being left is marked seen before the pager moves.
                pages.get(currentIndex).markSeen();
                try {
                    // Moves without animation; a failure here is only logged and the pager stays
                    // where it was.
                    pager.setCurrentItem(pos, false);
                } catch(Exception e) {
                    AppLog.logFormatted("SetupActivity next", "exception, %s", e.toString());
                }
            } else {
                // No later eligible page, so Next acts as Done.
                finishSetup();
            }
        }
    }

    private int findNextIndex() {
        // Scans forward from the page after currentIndex for one that is completed or due to show.
        // With four pages, current 0, page 1 neither and page 2 eligible, it returns 2; running
        // past the end gives -1.
        int i = currentIndex;
        for (; ; ) {
            i++;
            if (i >= pages.size()) {
                i = -1;
                break;
            }
            final OnboardingScreen page = pages.get(i);
            if (page.isCompleted() || page.shouldShow())
                break;
        }
        return i;
    }

    private void goPrevious() {
        final int pos = findPreviousIndex();
        if (pos >= 0) {
            // At the first eligible page nothing happens.
            pager.setCurrentItem(pos, false);
        }
    }

    /**
     * Mirror of findNextIndex going backward, returning -1 once it passes index 0.
     */
    private int findPreviousIndex() {
        int i = currentIndex;
        for (; ; ) {
            i--;
            if (i < 0) return -1;
            final OnboardingScreen page = pages.get(i);
            if (page.isCompleted() || page.shouldShow()) break;
        }
        return i;
    }

    private void showPage(int index) {
        // Called by the adapter whenever the primary page changes, so currentIndex tracks the page
        // on screen.
        currentIndex = index;

        final OnboardingScreen page = pages.get(index);

        AppLog.log(AppUtils.format("%s select", page.getClass().getSimpleName()));

        setTitle(page.getHelpUrl());
        // The menu is rebuilt because Previous, Next and Done depend on the new index.
        refreshMenu();

        final Bundle params = new Bundle();
        params.putInt("setup_page", page.getStep().getCode());
        Analytics.logEventWithParams("ab_setup_page", params);
        // Marking completed keeps the page eligible in later forward and backward scans even if it
        // no longer needs to show.
        page.markCompleted();
    }

    private void refreshMenu() {
        this.invalidateOptionsMenu();
    }

    private void scheduleConsentCheck() {
        // Runs after a .5 delay; each waiting flag resumes its step only once consent is no longer
        // needed, and is then cleared.
        scheduleCallback(.5, new DelayedRunner.Callback() {
            @Override
            void invoke(final Object param) {
                if (awaitingConsentNext && !UserConsentActivity.needsConsent()) {
                    goNext();
                    awaitingConsentNext = false;
                }
                if (awaitingConsentDone && !UserConsentActivity.needsConsent()) {
                    finishSetup();
                    awaitingConsentDone = false;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Previous appears only when an earlier eligible page exists.
        if (findPreviousIndex() >= 0) {
            MenuItem menuItem = menu.add(AppUtils.localize("Previous"));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // In support mode every menu action just closes the activity, without
                    // navigating or running finishSetup.
                    if (MeterApplication.supportMode)
                        SetupActivity.this.finish();
                    else
                        goPrevious();
                    return true;
                }
            });
        }

        final int pos = findNextIndex();
        if (pos >= 0) {
            if (currentIndex < pages.size()) {
                String text = pages.get(currentIndex).getTitle();
                // The Next item is labelled with the current page's title, falling back to the
                // localized Next.
                MenuItem menuItem = menu.add(AppUtils.isEmpty(text) ? AppUtils.localize("Next") : text);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (MeterApplication.supportMode)
                            SetupActivity.this.finish();
                        else
                            goNext();
                        return true;
                    }
                });
            }
        } else {
            // No later eligible page: the item finishes setup and is labelled with the page title
            // or the localized Done.
            String text = null;
            if (currentIndex < pages.size())
                text = pages.get(currentIndex).getTitle();
            MenuItem menuItem = menu.add(AppUtils.isEmpty(text) ? AppUtils.localize("Done") : text);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (MeterApplication.supportMode)
                        SetupActivity.this.finish();
                    else
                        finishSetup();
                    return true;
                }
            });
        }

        return true;
    }


    @Override
    protected void onDestroy() {
        if (notifier != null) {
            NotificationCenter.unsubscribeAll(notifier);
            notifier = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming, for example after the modal consent screen closes, checks again for a step
        // still waiting on consent.
        scheduleConsentCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    View createContentView() {
        final View contentView;

        final SafeFrameLayout frame = new SafeFrameLayout(getActivityContext());
        pager = new PagingToggleViewPager(getActivityContext());
        pager.setId(contentId);
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            private Object currentItem;

            @Override
            public int getCount() {
                return pages != null ? pages.size() : 0;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
                // The pager calls setPrimaryItem repeatedly, so the identity check limits pause,
                // resume and showPage to real page changes.
                if (object != currentItem) {
                    if (currentItem instanceof Fragment)
                        ((Fragment)currentItem).onPause();
                    currentItem = object;
                    if (currentItem instanceof Fragment)
                        ((Fragment)currentItem).onResume();
                    showPage(position);
                }
            }

            @Override
            public Fragment getItem(int position) {
                final OnboardingScreen page = pages.get(position);
                return page.createFragment();
            }
        });
        // Opens on the first page that is completed or due to show.
        pager.setCurrentItem(findFirstActionable());
        frame.addView(pager);
        contentView = frame;

        Analytics.logEvent("ab_setup_begin");

        return contentView;
    }

    @Override
    boolean shouldShowToolbar() {return false;}

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("History"));

        // One sink handles all three commands; it is created inside the first subscribe call and
        // reused for the other two.
        NotificationCenter.subscribe("AppCmdPreviousNotification", (notifier = new ValueSink() {
            @Override
            public void put(String name, Object param) {
                switch (name) {
                    case "AppCmdNextNotification":
                        goNext();
                        break;
                    case "AppCmdPreviousNotification":
                        goPrevious();
                        break;
                    case "AppCmdDoneNotification":
                        finishSetup();
                        break;
                }
            }
        }));
        NotificationCenter.subscribe("AppCmdNextNotification", notifier);
        NotificationCenter.subscribe("AppCmdDoneNotification", notifier);

        // Setup runs with the navigation and status bars hidden and without keeping the screen on.
        AppUtils.setNavigationVisible(this, false);
        AppUtils.setStatusBarVisible(this, false);
        AppUtils.setKeepScreenOn(this, false);
    }
}
