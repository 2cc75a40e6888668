/*
 * Describes the email-updates tab: it is enabled by default only when the EmailUpdates feature is
 * available, counts as experimental while email updates are configured, and gives a localized
 * description and a fixed name.
 */
package com.lanteza.meter;

final class EmailUpdatesTab extends SensorBase {

    @Override
    boolean isEnabledByDefault() {
        return FeatureGate.isAvailable(Feature.EmailUpdates);
    }

    @Override
    boolean isExperimental() {
        return EmailUpdates.isConfigured();
    }

    @Override
    String getDescription() {
        return AppUtils.localize("TabEmailUpdates");
    }

    @Override
    String getName() {
        return "status_icon_email_updates";
    }
}
