/*
 * Status icon entry for offline mode. Its isExperimental answer follows AppUtils.appOffline, and
 * its description and name are fixed keys.
 */
package com.lanteza.meter;

final class OfflineStatusIcon extends SensorBase
{
    @Override
    boolean isExperimental()
    {
        return AppUtils.appOffline;
    }

    @Override
    String getDescription()
    {
        return AppUtils.localize("InternetAccessOffSwitch");
    }

    @Override
    String getName()
    {
        return "status_icon_offline";
    }
}
