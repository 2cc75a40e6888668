/*
 * Onboarding step that shows an upgrade screen for the elite welcome. shouldShow allows it only
 * when the analytics flag under its key is unset and Ticket.canUseNow() is true. Creating the
 * fragment turns on step counting both in memory and in the settings table, and logs a setup
 * event.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

final class EliteWelcomeStep extends OnboardingScreen
{
    private void saveEliteSetting()
    {
        SqlStatement elitStmt;

        AppUtils.useSteps = true;
        // Writes the in-memory flag just set to the settings row with key 1, so the two agree. The
        // statement is closed after its single step.
        elitStmt = new SqlStatement("UPDATE settings SET useSteps=? WHERE key=1");
        elitStmt.bindBoolean(AppUtils.useSteps);
        elitStmt.step();
        elitStmt.close();
    }

    //region Public Methods

    @Override
    Step getStep()
    {
        return Step.WelcomeElite;
    }

    @Override
    String getKey()
    {
        return "setupWelcomeElite";
    }

    @Override
    String getHelpUrl()
    {
        return AppUtils.localize("EliteTourTitle");
    }

    @Override
    boolean shouldShow()
    {
        boolean show;

        // Ticket.canUseNow() is consulted only when the flag is unset.
        show = !Analytics.isFlagSet(getKey());

        if(show)
            show = Ticket.canUseNow();

        return show;
    }

    @Override
    Fragment createFragment()
    {
        Fragment fragment;
        UpgradeFragment.UpgradeArguments upgradeArgs;

        // These side effects run on every createFragment call, before the fragment is built.
        saveEliteSetting();
        TapstreamHelper.logEvent("setup-welcome-elite");

        upgradeArgs = new UpgradeFragment.UpgradeArguments();
        upgradeArgs.setFeature(Feature.SetupWelcomeElite);
        // The dismissal kind "none" reaches UpgradeFragment through the argument bundle.
        upgradeArgs.setDismissalKind("none");

        fragment = new UpgradeFragment();
        fragment.setArguments(upgradeArgs.getBundle());

        return fragment;
    }

    //endregion
}
