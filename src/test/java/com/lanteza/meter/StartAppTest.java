/*
 * Starts the app under Robolectric as the launcher would and holds the navigation helpers that the
 * other tests share. launch builds the splash and gives it ten seconds of looper time. It then
 * hands over to follow, which builds every activity the app asked to start and returns the newest
 * as the current screen. idle only advances the paused main looper's clock, so delayed posts fire
 * without real waiting. The tests check that each registered tab opens its screen, that a link
 * with an encoded percent sign reaches the app unchanged, and that a first start's setup pages end
 * at the Battery step.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher does and follows the screens it opens; the README's start
 * command. With -Dstart.section=History (any Section) that tab is opened next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    static void idle(int seconds) {
        // Runs every task due within the given seconds of looper time, including posts delayed by
        // up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the splash, then each screen that the last one started, and returns the top one. */
    static Activity launch() {
        Activity top = Robolectric.buildActivity(SplashMainActivity.class).setup().get();
        idle(10);
        return follow(top);
    }

    static Activity follow(Activity top) {
        Intent next;
        // Started intents queue up on the shadow application, and each screen built here may start
        // more. The loop therefore runs until the queue is empty, and the last screen built is the
        // one returned.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent with no component names no class to build, so it is only printed.
            if (next.getComponent() == null) {
                System.out.println("Not followed: " + next);
                continue;
            }
            try {
                Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the new activity through create, start and resume, so it is live
                // before the next intent is taken.
                top = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Three seconds let the new screen's delayed work run, which may start the next
            // screen.
            idle(3);
        }
        return top;
    }

    static void print(View view) {
        // Hidden and empty TextViews are left out, so the printout shows only what a user could
        // read.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    static void show(Activity top) {
        System.out.println("Screen: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
    }

    /**
     * The launcher opens the Stopwatch tab, and each tab that MainTab registers opens its screen;
     * with -Dstart.section=History only that tab is opened and shown.
     */
    @Test
    public void start() {
        Activity top = launch();
        assertEquals(MainTab.findByType(Section.Stopwatch).createScreen().getTargetClass(), top.getClass());
        // After a single launch, the launch counter in the meter row keyed 1 must read 1. The
        // cached statement is reset afterwards so its next user starts fresh.
        SqlStatement launches = SqlStatement.getCached("SELECT appLaunchCount FROM meter WHERE key=1");
        launches.step();
        assertEquals(1, launches.getInt());
        launches.resetAndDeactivate();
        String only = System.getProperty("start.section");
        // The start.section system property narrows the loop to one section; Section.valueOf
        // throws on a name that is not a Section.
        for (Section section : only != null ? new Section[] {Section.valueOf(only)} : Section.values()) {
            MainTab tab = MainTab.findByType(section);
            // Sections with no tab, or with a tab that has no screen, are skipped rather than
            // failed.
            if (tab == null || tab.createScreen() == null) continue;
            MeterApplication.openTab(section, top, false);
            top = follow(top);
            System.out.println(section + " -> " + top.getClass().getSimpleName());
            assertEquals(section.toString(), tab.createScreen().getTargetClass(), top.getClass());
        }
        show(top);
    }

    /** A link to the app whose query holds a percent sign is handed to the app. */
    @Test
    public void linkWithPercentSign() {
        // %25 is the percent-encoding of a percent sign; the Uri compared below must be the very
        // one given.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("app-cycle://open?note=100%25"));
        Robolectric.buildActivity(SplashAppSchemeActivity.class, link).setup();
        idle(10);
        assertEquals(link.getData(), MeterApplication.getPendingUri());
    }

    /**
     * A new user's first start opens setup over the Stopwatch: past its upgrade steps and the
     * consent, the Battery step shows.
     */
    @Test
    public void setupEndsWithBatteryStep() throws Exception {
        Robolectric.buildActivity(SplashMainActivity.class).setup();
        idle(10);
        Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();   // the last one started
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        FragmentActivity top = (FragmentActivity) Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        idle(1);
        Toolbar bar = StoredRun.find(top.getWindow().getDecorView(), Toolbar.class);
        DevicesTest.tap(bar.getMenu(), "Next");   // the welcome, then the consent
        ((AppAlertDialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        idle(1);
        DevicesTest.tap(bar.getMenu(), "Skip");   // the Elite offer
        idle(1);
        ViewPager pager = StoredRun.find(top.getWindow().getDecorView(), ViewPager.class);
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the page now shown.
        Fragment page = top.getSupportFragmentManager()
            .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        assertEquals(BatteryReminderFragment.class, page.getClass());
        // The page's view is a WebView, and the step is recognised by the heading in the HTML it
        // was loaded with.
        assertTrue(shadowOf((WebView) page.getView()).getLastLoadDataWithBaseURL().data.contains("<h2>Battery</h2>"));
    }
}
