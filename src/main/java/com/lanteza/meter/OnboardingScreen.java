/*
 * Base class for the onboarding screens. Each subclass supplies a fragment and a key, and the key
 * ties the screen to Analytics: a flag for that key hides the screen, and marking it seen logs an
 * event under that key. Step maps integer codes to screen kinds through a reverse lookup table.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.EnumSet;

abstract class OnboardingScreen {

  enum Step {
    None(0),
    WelcomeFree(1),
    BuyElite(2),
    WelcomeElite(3),
    Share(4),
    ShareHealth(5),
    Profile(6),
    Friends(7),
    PermissionLocation(8),
    PermissionMotion(9),
    PermissionNotifications(10),
    PermissionSiri(11),
    Battery(12);

    private static final SparseArray<Step> BY_CODE = new SparseArray<>();
    private final int code;

    // Index every step by its code; the first step with a code wins.
    static {
      for (Step step : EnumSet.allOf(Step.class)) {
        SparseArray<Step> array = BY_CODE;
        if (array.get(step.getCode()) == null)
          array.put(step.getCode(), step);
      }
    }

    Step(int code) {
      this.code = code;
    }

    int getCode() {
      return code;
    }
  }

  static boolean sSkipAll;
  /**
   * Held only in memory for this instance; shouldShow never reads it and relies on the Analytics
   * flag instead.
   */
  private boolean completed;

  /**
   * Each call builds new instances in this fixed order, so a completed flag set on a screen in one
   * list is not seen in another list.
   */
  static ArrayList<OnboardingScreen> createScreens() {
    ArrayList<OnboardingScreen> list = new ArrayList<OnboardingScreen>();
    list.add(new SetupWelcomeFreeStep());
    list.add(new BuyEliteStep());
    list.add(new EliteWelcomeStep());
    list.add(new ShareSetupStep());
    list.add(new BatterySetupStep());
    return list;
  }

  abstract Fragment createFragment();

  abstract String getKey();

  String getTitle() {
    return null;
  }

  boolean shouldShow() {
    // Stays true until Analytics reports the flag for this screen's key as set.
    return !Analytics.isFlagSet(getKey());
  }

  void markCompleted() {
    completed = true;
  }

  void markSeen() {
    Analytics.logEvent(getKey());
  }

  boolean isCompleted() {
    return completed;
  }


  String getHelpUrl() {
    return null;
  }

  OnboardingScreen.Step getStep() {
      return Step.None;
  }
}
