/*
 * Onboarding step that shows the upgrade screen for the SetupBuyElite feature with dismissal kind
 * "none". It appears only while the flag named by getKey is unset, Ticket is not restricted and
 * Ticket.canUseNow() is false.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

final class BuyEliteStep extends OnboardingScreen {

    // OnboardingScreen //////////////////////////////////////////////////////////////

    @Override
    Fragment createFragment() {
        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
        args.setFeature(Feature.SetupBuyElite);
        args.setDismissalKind("none");

        Fragment f = new UpgradeFragment();
        f.setArguments(args.getBundle());

        return f;
    }

    @Override
    String getTitle() {
        return AppUtils.localize("Skip");
    }

    @Override
    Step getStep() {
        return Step.BuyElite;
    }

    @Override
    String getHelpUrl() {
        return AppUtils.localize("GoEliteTitle");
    }

    @Override
    boolean shouldShow() {
        return (!Analytics.isFlagSet(getKey()) &&
                !Ticket.isRestricted() &&
                !Ticket.canUseNow());
    }

    @Override
    String getKey() {
        return "setupBuyElite";
    }
}
