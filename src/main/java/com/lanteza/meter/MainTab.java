/*
 * Keeps a static registry of the main tabs. Each tab is an anonymous subclass that supplies a
 * screen descriptor, a title, an icon asset name and a Section. initialize builds all 28 tabs in a
 * fixed order into a list and a Section-keyed map, and reset drops both. findByType and hasScreen
 * look tabs up and need initialize to have run first. createScreen decides on each call what a tab
 * opens: six tabs never have a screen, several consult FeatureGate and fall back to upgrade
 * arguments, and Sensors also checks platform and device support.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class MainTab {
    /**
     * Holds the tabs in registration order; filled by initialize and cleared by reset.
     */
    private static ArrayList<MainTab> tabList;
    /**
     * Maps each Section to its tab; findByType reads it and treats null as not yet initialized.
     */
    private static Map<Section, MainTab> tabsByType;

    /**
     * Appends to the list and keys the map by getType(). A second tab with the same Section would
     * replace the first in the map but stay in the list; each of the 28 registrations below uses a
     * different Section.
     */
    private static void register(MainTab tab) {
        tabList.add(tab);
        tabsByType.put(tab.getType(), tab);
    }

    /**
     * Answers by calling createScreen(), which builds a descriptor only to test it for null. It is
     * false for unregistered sections, for the six tabs that always return null, and for Sensors
     * on an unsupported platform. Feature-gated tabs stay true either way because they fall back
     * to upgrade arguments.
     */
    static boolean hasScreen(Section section) {
        MainTab tab = MainTab.findByType(section);
        return tab != null && tab.createScreen() != null;
    }

    /**
     * Must run before findByType or hasScreen, which throw until it has. Running it again replaces
     * both collections with fresh ones and new tab instances.
     */
    static void initialize() {
        MainTab.tabList = new ArrayList<MainTab>();
        MainTab.tabsByType = new HashMap<Section, MainTab>();

        // First registration, so it leads tabList. It is never gated: every call returns a new
        // StopwatchFactory, so hasScreen(Section.Stopwatch) is true once initialize has run.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new StopwatchActivity.StopwatchFactory();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabRun");
            }

            @Override
            Section getType() {
                return Section.Stopwatch;
            }

            @Override
            String getIconAsset() {
                // Icon names follow tab_<section>_selected.png. Register, Support and Test share
                // tab_support_selected.png, and Upgrade uses tab_upgrade.png without the suffix.
                return "tab_stopwatch_selected.png";
            }
        });
        // Map is ungated and returns a new MapActivityIntent on every call, so each hasScreen
        // check constructs one too.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new MapActivity.MapActivityIntent();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabMap");
            }

            @Override
            Section getType() {
                return Section.Map;
            }

            @Override
            String getIconAsset() {
                return "tab_map_selected.png";
            }
        });
        // Calendar, like the two before it, has no feature check and returns a fresh
        // CalendarIntent each time.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new CalendarActivity.CalendarIntent();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabCalendar");
            }

            @Override
            Section getType() {
                return Section.Calendar;
            }

            @Override
            String getIconAsset() {
                return "tab_calendar_selected.png";
            }
        });
        // History is ungated; its title uses the plain "History" key rather than a Tab-prefixed
        // one.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new HistoryTabActivity.HistoryTabRoute();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("History");
            }

            @Override
            Section getType() {
                return Section.History;
            }

            @Override
            String getIconAsset() {
                return "tab_history_selected.png";
            }
        });
        // Graphs is ungated; each call creates a new GraphsRoute.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new GraphsActivity.GraphsRoute();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabGraphs");
            }

            @Override
            Section getType() {
                return Section.Graphs;
            }

            @Override
            String getIconAsset() {
                return "tab_graphs_selected.png";
            }
        });
        // Settings and the Help, Support and About tabs that follow are all ungated and never
        // return null, so hasScreen is true for each of them.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new SettingsActivity.SettingsActivityLauncher();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabSettings");
            }

            @Override
            Section getType() {
                return Section.Settings;
            }

            @Override
            String getIconAsset() {
                return "tab_settings_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new HelpActivity.AnchorExtras();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabHelp");
            }

            @Override
            Section getType() {
                return Section.Help;
            }

            @Override
            String getIconAsset() {
                return "tab_help_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new SupportActivity.ActivityDescriptor();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabSupport");
            }

            @Override
            Section getType() {
                return Section.Support;
            }

            @Override
            String getIconAsset() {
                return "tab_support_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new AboutActivity.AboutActivityBuilder();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabAbout");
            }

            @Override
            Section getType() {
                return Section.About;
            }

            @Override
            String getIconAsset() {
                return "tab_about_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Register wraps RegisterActivity.class in a plain ActivityIntentExtras rather
                // than a dedicated subclass, and takes its title from the "RegisterRegister" key.
                return new MeterBaseActivity.ActivityIntentExtras(RegisterActivity.class);
            }

            @Override
            String getTitle() {
                return AppUtils.localize("RegisterRegister");
            }

            @Override
            Section getType() {
                return Section.Register;
            }

            @Override
            String getIconAsset() {
                return "tab_support_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Returning null means this tab has no screen, so hasScreen(Section.Announcements)
                // is false; its title and icon are still registered.
                return null;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabAnnouncements");
            }

            @Override
            Section getType() {
                return Section.Announcements;
            }

            @Override
            String getIconAsset() {
                return "tab_announcements_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // RemoteControl has no screen either, so hasScreen is false for it.
                return null;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabRemoteControl");
            }

            @Override
            Section getType() {
                return Section.RemoteControl;
            }

            @Override
            String getIconAsset() {
                return "tab_remote_control_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // More also returns null, so it is registered only for its title and icon.
                return null;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("More");
            }

            @Override
            Section getType() {
                return Section.More;
            }

            @Override
            String getIconAsset() {
                return "tab_more_selected.png";
            }
        });
        // Friends is ungated, with the plain "Friends" title key and its own icon.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new FriendsTabActivity.FriendsTabRoute();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("Friends");
            }

            @Override
            Section getType() {
                return Section.Friends;
            }

            @Override
            String getIconAsset() {
                return "tab_friends_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // When EmailUpdates is unavailable, the tab still has a screen: it returns upgrade
                // arguments naming the feature, with dismissal kind "none". hasScreen is therefore
                // true either way.
                if (FeatureGate.isAvailable(Feature.EmailUpdates)) {
                    return new EmailUpdatesActivity.EmailUpdatesActivityLauncher();
                }
                final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                upgradeArgs.setFeatureId(Feature.EmailUpdates);
                upgradeArgs.setDismissalKind("none");
                return upgradeArgs;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabEmailUpdates");
            }

            @Override
            Section getType() {
                return Section.EmailUpdates;
            }

            @Override
            String getIconAsset() {
                return "tab_email_updates_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Competitors uses the same gate as EmailUpdates: the real screen only while
                // FeatureGate reports the feature available, and upgrade arguments for Competitors
                // otherwise.
                if (FeatureGate.isAvailable(Feature.Competitors)) {
                    return new CompetitorsActivity.CompetitorsIntent();
                }
                final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                upgradeArgs.setFeatureId(Feature.Competitors);
                upgradeArgs.setDismissalKind("none");
                return upgradeArgs;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabCompetitors");
            }

            @Override
            Section getType() {
                return Section.Competitors;
            }

            @Override
            String getIconAsset() {
                return "tab_competitors_selected.png";
            }
        });
        // Activities is ungated, unlike the gated ZoneSets and Plans registered after it.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new ActivitiesTabActivity.TabActivitiesIntentBuilder();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabActivities");
            }

            @Override
            Section getType() {
                return Section.Activities;
            }

            @Override
            String getIconAsset() {
                return "tab_activities_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // ZoneSets is gated on Feature.Zones, whose name differs from the Section name,
                // and the upgrade fallback names Zones too.
                if (FeatureGate.isAvailable(Feature.Zones)) {
                    return new ZoneSetsActivity.ZoneSetsIntent();
                }
                final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                upgradeArgs.setFeatureId(Feature.Zones);
                upgradeArgs.setDismissalKind("none");
                return upgradeArgs;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabZoneSets");
            }

            @Override
            Section getType() {
                return Section.ZoneSets;
            }

            @Override
            String getIconAsset() {
                return "tab_zones_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Plans is gated on Feature.Plans with the same upgrade fallback, so
                // hasScreen(Section.Plans) is true whether or not the feature is available.
                if (FeatureGate.isAvailable(Feature.Plans)) {
                    return new PlansTabActivity.PlansTabTarget();
                }
                final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                upgradeArgs.setFeatureId(Feature.Plans);
                upgradeArgs.setDismissalKind("none");
                return upgradeArgs;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabPlans");
            }

            @Override
            Section getType() {
                return Section.Plans;
            }

            @Override
            String getIconAsset() {
                return "tab_plans_selected.png";
            }
        });
        // Routes is ungated and returns a new RoutesTabIntentBuilder each time.
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new RoutesTabActivity.RoutesTabIntentBuilder();
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabRoutes");
            }

            @Override
            Section getType() {
                return Section.Routes;
            }

            @Override
            String getIconAsset() {
                return "tab_routes_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Sensors has four outcomes. It returns null when the platform lacks the feature,
                // the sensors screen when the feature is available and the device supports
                // sensors, the devices screen when the feature is available but the device lacks
                // sensor support, and upgrade arguments otherwise.
                if (!FeatureGate.isSupportedOnPlatform(Feature.Sensors)) {
                    return null;
                }
                if (FeatureGate.isAvailable(Feature.Sensors)) {
                    if (DeviceCapabilities.supportsSensors()) {
                        return new SensorsActivity.SensorsRoute();
                    }
                    return new DevicesActivity.DevicesIntent();
                }
                else {
                    final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                    upgradeArgs.setFeatureId(Feature.Sensors);
                    upgradeArgs.setDismissalKind("none");
                    return upgradeArgs;
                }
            }

            @Override
            String getTitle() {
                return AppUtils.localize("SensorsSectionTitle");
            }

            @Override
            Section getType() {
                return Section.Sensors;
            }

            @Override
            String getIconAsset() {
                return "tab_sensors_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Backup has no screen; its title key is "BackupTitle".
                return null;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("BackupTitle");
            }

            @Override
            Section getType() {
                return Section.Backup;
            }

            @Override
            String getIconAsset() {
                return "tab_backup_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // The Upgrade tab always offers the Elite upgrade, with no availability check.
                final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                upgradeArgs.setFeatureId(Feature.Elite);
                upgradeArgs.setDismissalKind("none");
                return upgradeArgs;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("EliteTitle");
            }

            @Override
            Section getType() {
                return Section.Upgrade;
            }

            @Override
            String getIconAsset() {
                return "tab_upgrade.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Pedometer returns null, so hasScreen(Section.Pedometer) is false.
                return null;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("Pedometer");
            }

            @Override
            Section getType() {
                return Section.Pedometer;
            }

            @Override
            String getIconAsset() {
                return "tab_pedometer_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // Strava is gated the same way; when the feature is unavailable it returns upgrade
                // arguments for Feature.Strava.
                if (FeatureGate.isAvailable(Feature.Strava)) {
                    return new StravaActivity.StravaActivityKey();
                }
                final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                upgradeArgs.setFeatureId(Feature.Strava);
                upgradeArgs.setDismissalKind("none");
                return upgradeArgs;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabStrava");
            }

            @Override
            Section getType() {
                return Section.Strava;
            }

            @Override
            String getIconAsset() {
                return "tab_strava_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // MyFitnessPal has the same gate-or-upgrade shape as the tabs above.
                if (FeatureGate.isAvailable(Feature.MyFitnessPal)) {
                    return new MyFitnessPalActivity.MyFitnessPalActivityLauncher();
                }
                final UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                upgradeArgs.setFeatureId(Feature.MyFitnessPal);
                upgradeArgs.setDismissalKind("none");
                return upgradeArgs;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("TabMyFitnessPal");
            }

            @Override
            Section getType() {
                return Section.MyFitnessPal;
            }

            @Override
            String getIconAsset() {
                return "tab_my_fitness_pal_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                // AppleWatch has no screen either; it is the last null-screen tab before Test.
                return null;
            }

            @Override
            String getTitle() {
                return AppUtils.localize("SettingsAppleWatch");
            }

            @Override
            Section getType() {
                return Section.AppleWatch;
            }

            @Override
            String getIconAsset() {
                return "tab_apple_watch_selected.png";
            }
        });
        MainTab.register(new MainTab() {
            @Override
            MeterBaseActivity.ActivityIntentExtras createScreen() {
                return new TestTableViewActivity.ScreenKey();
            }

            @Override
            Section getType() {
                return Section.Test;
            }

            @Override
            String getIconAsset() {
                return "tab_support_selected.png";
            }

            @Override
            String getTitle() {
                // The only title here that is a literal rather than a localized key.
                return "Test";
            }
        });
    }

    static void reset() {
        // After reset, findByType and hasScreen throw until initialize runs again.
        MainTab.tabList = null;
        MainTab.tabsByType = null;
    }

    static MainTab findByType(final Section type) {
        // Throws when initialize has not run or reset has cleared the map; otherwise an
        // unregistered section gives null.
        if (MainTab.tabsByType == null) {
            throw new FrameLayoutException("tabNumberToAppTabMap is null");
        }
        return MainTab.tabsByType.get(type);
    }

    /**
     * Every implementation here builds a new descriptor on each call or returns null, and null
     * means the section has no screen.
     */
    abstract MeterBaseActivity.ActivityIntentExtras createScreen();

    abstract String getIconAsset();

    abstract String getTitle();

    abstract Section getType();
}
