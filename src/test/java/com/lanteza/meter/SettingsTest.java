package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The activity types the app stores on its first start read back with their defaults, and
     * the app settings blob keeps its values across a reload.
     */
    @Test
    public void activityTypesAndSettingsReload() {
        StartAppTest.launch();

        ActivityTypeInfo.reset();
        ActivityTypeInfo.loadAll();
        for (ActivityType type : new ActivityType[] {ActivityType.Run, ActivityType.Cycle, ActivityType.Other}) {
            ActivityTypeInfo info = ActivityTypeInfo.find(type);
            ActivityProfile defaults = ActivityProfile.forType(type);
            assertEquals(type.name(), defaults.getMaxSpeed(), info.getMaxSpeed(), 1e-9);
            assertEquals(type.name(), defaults.getSpeedStep(), info.getRateTimeThreshold(), 1e-9);
            assertEquals(type.name(), defaults.getClimbGain(), info.getRateDistanceThreshold(), 1e-9);
            assertEquals(type.name(), defaults.getMinSpeed(), info.getLongRateTimeThreshold(), 1e-9);
            assertEquals(type.name(), defaults.isAltitudeEnabled(), info.isAssignBike());
        }

        DeviceCapabilities.SubsystemMode[] modes = DeviceCapabilities.SubsystemMode.values();
        DeviceCapabilities.SubsystemMode mode = modes[modes.length - 1];
        AppSettings.setNewsId(42);
        AppSettings.setStravaIncludeAppBrand(false);
        AppSettings.setSubsystemMode(mode);
        AppSettings.unloadSettings();
        AppSettings.loadSettings();
        assertEquals(42, AppSettings.getNewsId());
        assertFalse(AppSettings.isStravaIncludeAppBrand());
        assertEquals(mode, AppSettings.getSubsystemMode());
    }
}
