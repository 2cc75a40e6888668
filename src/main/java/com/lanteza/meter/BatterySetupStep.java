/*
 * Decides whether to show a battery reminder step during onboarding, and limits how many times it
 * appears with a persisted counter. The counter is read once when the step is built. shouldShow
 * reads the stored first-use version from the meter table and checks the counter. markSeen raises
 * the counter at most once per instance.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

final class BatterySetupStep extends OnboardingScreen {
    private final int batteryCount;
    private boolean batterySetupDone;

    BatterySetupStep() {
        super();
        batteryCount = AppSettings.getIntSetting("setupBatteryCount");
    }

    @Override
    boolean shouldShow() {
        SqlStatement s = new SqlStatement(
                "SELECT firstUseVersion FROM meter WHERE key=1 LIMIT 1");
        s.step();
        String version = s.getString();
        s.close();
        return AppUtils.compareVersions(version, "2.0.65") > 0 &&
                batteryCount < 3;
    }

    @Override
    Step getStep() {
        return Step.Battery;
    }

    @Override
    void markSeen() {
        // The flag stops repeated calls on one instance from counting twice.
        if (!batterySetupDone) {
            AppSettings.putIntSetting(batteryCount + 1, "setupBatteryCount");
            batterySetupDone = true;
        }
    }

    @Override
    String getKey() {
        return "setupProfile";
    }

    @Override
    Fragment createFragment() {
        BatteryReminderFragment.BatteryReminderState state =
                new BatteryReminderFragment.BatteryReminderState();
        // This is the number of showings left after this one. For example, a count of 1 gives 3 -
        // 1 - 1 = 1, and a count of 3 or more clamps to 0.
        int remaining = 3 - batteryCount - 1;
        if (remaining < 0) remaining = 0;
        state.setRemainingTimes(remaining);

        Fragment f = new BatteryReminderFragment();
        f.setArguments(state.toBundle());
        return f;
    }
}
