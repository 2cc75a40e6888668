/*
 * Decides whether a Feature can be used by combining two checks: a ticket-based availability check
 * and a platform check keyed on enum ordinals. isEnabled needs both checks to pass, and each check
 * can also be called alone. featureKey maps features to string keys, independent of both checks.
 */
package com.lanteza.meter;

final class FeatureGate {
    static boolean isEnabled(Feature f) {
        // Both checks must hold; for example, Done fails the availability check, so it is disabled
        // whatever its ordinal.
        return isAvailable(f) && isSupportedOnPlatform(f);
    }

    /**
     * Features fall into groups by rule. Most need Ticket.canUseNow or Ticket.isRestricted, a few
     * need one specific Ticket check, some are always available, and anything not listed is
     * unavailable.
     */
    static boolean isAvailable(Feature f) {
        switch (f) {
            case Backup:
            case Activities:
            case Announcements:
            case Voices:
            case MusicPlayer:
            case RemoteControl:
            case Sensors:
            case Bikes:
            case Shoes:
            case StopDetection:
            case WorkoutExplorer:
            case Export:
            case Plans:
            case CalendarSync:
            case Share:
            case Facebook:
            case Twitter:
            case Dailymile:
            case EmailUpdates:
            case Intervals:
            case Lap:
            case Targets:
            case Zones:
            case Competitors:
            case Support:
                // Either ticket state unlocks this group; for example, a restricted ticket that
                // cannot be used now still gets Backup.
                return Ticket.canUseNow() || Ticket.isRestricted();
            case MapHeading:
                // MapHeading, Strava and MyFitnessPal need canUseNow alone, like the last group
                // below.
                return Ticket.canUseNow();
            case Pro:
                // Pro is the only feature gated on isRestricted alone.
                return Ticket.isRestricted();
            case Rflkt:
                // Rflkt is the only feature that depends on isLimited.
                return Ticket.isLimited();
            case Strava:
                return Ticket.canUseNow();
            case MyFitnessPal:
                return Ticket.canUseNow();
            case GoogleMaps:
            case News:
            case Store:
            case Help:
            case Friends:
            case SetupWelcomeFree:
            case SetupWelcomeElite:
            case SetupBuyElite:
                // These features return true without consulting Ticket.
                return true;
            case Weather:
            case Dashboards:
            case UnlimitedVoices:
            case Elite:
            case Casio:
            case Pedometer:
            case Notify:
            case Today:
            case KeyDashboard:
            case Health:
            case BarometricAltimeter:
            case AppleWatch:
            case Siri:
            case TrimRun:
            case ElevationLookup:
            case Gauges:
                return Ticket.canUseNow();
            // Done has no case here, so it falls to default and is never available, even though
            // featureKey gives it a key.
            default:
                return false;
        }
    }

    static boolean isSupportedOnPlatform(Feature f) {
        // matched by the enum's declaration order
        int ordinal = f.ordinal();
        // A feature whose ordinal is listed is rejected; for example, ordinal 5 gives false while
        // ordinal 4 gives true. Inserting or reordering enum constants changes which features
        // these numbers hit.
        switch (ordinal) {
            case 5:
            case 6:
            case 14:
            case 22:
            case 33:
            case 34:
            case 36:
            case 38:
            case 40:
            case 41:
            case 42:
            case 44:
            case 45:
            case 47:
            case 55:
                return false;
        }
        return true;
    }

    /**
     * Most keys are "feature" plus the constant name. The exceptions: WorkoutExplorer maps to
     * featureOnlineWorkouts, and Store and Help share featureStore.
     */
    static String featureKey(Feature f) {
        switch (f) {
            case Activities: return "featureActivities";
            case GoogleMaps: return "featureGoogleMaps";
            case Rflkt: return "featureRflkt";
            case Announcements: return "featureAnnouncements";
            case Voices: return "featureVoices";
            case Backup: return "featureBackup";
            case MusicPlayer: return "featureMusicPlayer";
            case RemoteControl: return "featureRemoteControl";
            case Sensors: return "featureSensors";
            case Bikes: return "featureBikes";
            case Shoes: return "featureShoes";
            case StopDetection: return "featureStopDetection";
            case Export: return "featureExport";
            case Plans: return "featurePlans";
            case CalendarSync: return "featureCalendarSync";
            case Share: return "featureShare";
            case Facebook: return "featureFacebook";
            case Twitter: return "featureTwitter";
            case Dailymile: return "featureDailymile";
            case EmailUpdates: return "featureEmailUpdates";
            case Intervals: return "featureIntervals";
            case Lap: return "featureLap";
            case Targets: return "featureTargets";
            case Zones: return "featureZones";
            case Competitors: return "featureCompetitors";
            case MapHeading: return "featureMapHeading";
            case Weather: return "featureWeather";
            case UnlimitedVoices: return "featureUnlimitedVoices";
            case Elite: return "featureElite";
            case KeyDashboard: return "featureKeyDashboard";
            case Casio: return "featureCasio";
            case Pedometer: return "featurePedometer";
            case Notify: return "featureNotify";
            case Today: return "featureToday";
            case Health: return "featureHealth";
            case BarometricAltimeter: return "featureBarometricAltimeter";
            case AppleWatch: return "featureAppleWatch";
            case Siri: return "featureSiri";
            case Friends: return "featureFriends";
            case TrimRun: return "featureTrimRun";
            case ElevationLookup: return "featureElevationLookup";
            case News: return "featureNews";
            case Gauges: return "featureGauges";
            case Pro: return "featurePro";
            case WorkoutExplorer: return "featureOnlineWorkouts";
            case Store:
            case Help:
                return "featureStore";
            case SetupWelcomeFree: return "featureSetupWelcomeFree";
            case SetupWelcomeElite: return "featureSetupWelcomeElite";
            case SetupBuyElite: return "featureSetupBuyElite";
            case Done: return "featureDone";
            case MyFitnessPal: return "featureMyFitnessPal";
            case Support: return "featureSupport";
            case Strava: return "featureStrava";
            case Dashboards: return "featureDashboards";
        }
        // Any constant without a case returns null, so callers must handle a null key.
        return null;
    }
}
