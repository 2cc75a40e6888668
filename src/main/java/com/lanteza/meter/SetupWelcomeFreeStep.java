/*
 * Onboarding step that shows an upgrade page for the SetupWelcomeFree feature with dismissal kind
 * "none", logging a Tapstream event each time the fragment is created.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

final class SetupWelcomeFreeStep extends OnboardingScreen {
    @Override
    Fragment createFragment() {
        TapstreamHelper.logEvent("setup-welcome-free");

        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
        args.setFeature(Feature.SetupWelcomeFree);
        args.setDismissalKind("none");

        Fragment upgradeFragment = new UpgradeFragment();
        upgradeFragment.setArguments(args.getBundle());

        return upgradeFragment;
    }

    @Override
    Step getStep() {
        return Step.WelcomeFree;
    }

    @Override
    String getHelpUrl() {
        return AppUtils.getAppName();
    }

    @Override
    boolean shouldShow() {
        // Shown only while the setupWelcomeFree flag is unset and Ticket reports the user as
        // neither restricted nor able to use it now.
        return !Analytics.isFlagSet(getKey()) &&
               !Ticket.isRestricted() &&
               !Ticket.canUseNow();
    }

    @Override
    String getKey() {
        return "setupWelcomeFree";
    }
}
