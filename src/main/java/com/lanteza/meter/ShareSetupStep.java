/*
 * Onboarding step for the share setup screen. It shows only while the "setupShare" flag is unset
 * and Ticket.canUseNow() is true, builds a SetupShareFragment from the stub's argument bundle, and
 * logs an analytics event when it is marked seen.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

final class ShareSetupStep extends OnboardingScreen {

    @Override
    Fragment createFragment() {
        SetupShareFragment.SetupShareStub setupShareStub = new SetupShareFragment.SetupShareStub();
        Fragment fragment = new SetupShareFragment();
        fragment.setArguments(setupShareStub.getBundle());
        return fragment;
    }

    @Override
    void markSeen() {
        super.markSeen();
        Analytics.logEvent("setupShareHealth");
    }

    @Override
    OnboardingScreen.Step getStep() {
        return OnboardingScreen.Step.Share;
    }

    @Override
    String getHelpUrl() {
        return AppUtils.localize("Share");
    }

    @Override
    boolean shouldShow() {
        return !Analytics.isFlagSet(getKey()) && Ticket.canUseNow();
    }

    @Override
    String getKey() {
        return "setupShare";
    }

}
