package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Tracks the stopwatch status icons, their order and enabled state, which are stored in the database. */
final class StopwatchStatusIcons {

    /// The icons in display order
    private static ArrayList<SensorBase> statusIcons;

    /// Used to quickly save dictionary lookups while updating status icons
    private static Map<IntegrationType, SensorBase> iconsById;

    /// Specialized status icon item used to indicate there are more icons off screen
    private static SensorBase moreIcon;

    /// Track whether adding the defaults changed the icons
    private static boolean changed;

    /// Receives the app launch notification
    private static ValueSink launchListener;

    /// Create the icon list, load the saved icons from the database and add any missing defaults
    static void initialize() {

        // Log startup
        AppLog.logMessage("StopwatchStatus init");

        // Create the empty collections
        statusIcons = new ArrayList<>();
        iconsById = new HashMap<>();

        // Create the more icon
        moreIcon = SensorBase.createSensor(IntegrationType.More);

        // Load database values
        loadIconsFromDatabase();

        // Add default icons not found in the database
        addDefaultIcons();

        // Subscribe to app launch
        launchListener = new ValueSink() {
            @Override public void put(String name, Object object) {
                switch (name) {

                    // The app has finished launching
                    case "ABApplicationDidFinishLaunchingNotification":
                        onAppLaunched();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidFinishLaunchingNotification", launchListener);
    }

    /// Called when the app has finished launching
    static void onAppLaunched() {
        noOp();
    }

    /// Cleanup any resources that can activate over the life of the application
    static void release() {

        // Unsubscribe from notifications
        if (launchListener != null) {
            NotificationCenter.unsubscribeAll(launchListener);
            launchListener = null;
        }

        // After release the lists are null, so initialize must run again before getEnabledIcons or
        // saveIconsToDatabase.
        statusIcons = null;
        iconsById = null;
        moreIcon = null;
    }

    /// Returns the list of supported icons for a particular limit. If there are more than the limit, the last
    /// watch item will be the more icon.
    static ArrayList<SensorBase> getEnabledIcons(int max) {
        ArrayList<SensorBase> valid = new ArrayList<>();

        // A max of zero or below returns an empty list and never touches statusIcons.
        if (max > 0)
            for (SensorBase icon : statusIcons) {
                if (icon.isConnected() && icon.isExperimental()) {
                    // Once max icons are taken and another qualifies, the last slot becomes the
                    // more icon and the loop stops. With max 3 and 5 qualifying icons, the result
                    // is two icons and then the more icon.
                    if (valid.size() >= max) {
                        valid.set(valid.size() - 1, moreIcon);
                        break;
                    }
                    valid.add(icon);
                }
            }

        return valid;
    }

    /// Returns all loaded icons
    static ArrayList<SensorBase> getAllIcons() {
        return statusIcons;
    }

    /// Load status icons from the database, called on app init
    private static void loadIconsFromDatabase() {
        SqlStatement statement = new SqlStatement("SELECT iconID, enabled FROM stopwatchStatusIcon ORDER BY iconIndex ASC");
        while (statement.step()) {

            // Get the details about which icon to insert
            IntegrationType iconID = IntegrationType.fromCode(statement.getInt());
            boolean value = statement.getBoolean();

            // Add the icon
            if (iconID != null && !isUnused(iconID)) {
                SensorBase result = SensorBase.createSensor(iconID);
                // Saved icons whose type is no longer enabled by default are dropped at load, and
                // are then left out of the next save.
                if (result != null && result.isEnabledByDefault()) {
                    result.setConnected(value);
                    statusIcons.add(result);
                    // The map lets addDefaultIcons skip types already loaded, so saved order and
                    // enabled state win over the defaults.
                    iconsById.put(result.getSensorType(), result);
                }
            }
        }
        statement.close();
    }

    /// Returns true if the type is missing or unused
    private static boolean isUnused(IntegrationType type) {
        return type == null ||
               type == IntegrationType.Unused;
    }

    /// Restores the default icons, resetting all the client settings
    static void reset() {

        // Clear the icons
        statusIcons = new ArrayList<>();
        iconsById = new HashMap<>();

        // Add the defaults
        addDefaultIcons();

        // Save to the database
        saveIconsToDatabase();
    }

    /// Save the icons to the database.
    static void saveIconsToDatabase() {
        // Delete the existing rows
        SqlStatement clearStatement = SqlStatement.getCached("DELETE FROM stopwatchStatusIcon");
        // The save clears every row and rewrites the whole list, so iconIndex always runs 0 to
        // count minus 1 in list order.
        clearStatement.step();
        clearStatement.resetAndDeactivate();

        // Insert each icon in order
        int count = statusIcons.size();
        SqlStatement insertStatement = SqlStatement.getCached("INSERT INTO stopwatchStatusIcon(iconIndex, iconID, enabled) VALUES (?, ?, ?)");
        for (int index = 0; index < count; index++) {
            SensorBase icon = statusIcons.get(index);
            insertStatement.bindInt(index);
            insertStatement.bindInt(icon.getSensorType().getCode());
            insertStatement.bindBoolean(icon.isConnected());
            insertStatement.step();
            insertStatement.resetAndDeactivate();
        }

        // Listeners are told after each save, including the one made by reset.
        NotificationCenter.fire("StopwatchStatusChangedNotification");
    }

    /// Adds each known icon that isn't in the list yet, with its default enabled state, and saves
    /// to the database if any was added.
    private static void addDefaultIcons() {

        // Start defaulting to not changed
        changed = false;

        // Add indoors, enabled by default
        addIcon(IntegrationType.Indoors, true);

        // Add offline, enabled by default
        addIcon(IntegrationType.Offline, true);

        // Show stop detection by default
        addIcon(IntegrationType.StopDetection, true);

        // Add steps, disabled by default
        addIcon(IntegrationType.Steps, false);

        // Add the distance from steps
        addIcon(IntegrationType.DistanceFromSteps, true);

        // Add heart rate sensor
        addIcon(IntegrationType.HeartRateSensor, true);

        // Add speed sensor
        addIcon(IntegrationType.SpeedSensor, true);

        // Add crank sensor
        addIcon(IntegrationType.CrankSensor, true);

        // Add power sensor
        addIcon(IntegrationType.PowerSensor, true);

        // Add altimeter, disabled by default
        addIcon(IntegrationType.Altimeter, false);

        // Add thermometer, disabled by default
        addIcon(IntegrationType.Thermometer, false);

        // Add Lanteza display, disabled by default
        addIcon(IntegrationType.LantezaDisplay, false);

        // Add Rflkt
        addIcon(IntegrationType.Rflkt, true);

        // Add Casio watch
        addIcon(IntegrationType.CasioWatch, true);

        // Add Friends
        addIcon(IntegrationType.Friends, true);

        // Add Email updates
        addIcon(IntegrationType.EmailUpdates, true);

        // Add facebook
        addIcon(IntegrationType.Facebook, true);

        // Add Twitter
        addIcon(IntegrationType.Twitter, true);

        // Add Strava
        addIcon(IntegrationType.Strava, true);

        // Add MyFitnessPal
        addIcon(IntegrationType.MyFitnessPal, true);

        // Add Calendar
        addIcon(IntegrationType.Calendar, true);

        // Add health, disabled by default
        addIcon(IntegrationType.Health, false);

        // Save if changed to database
        if (changed)
            saveIconsToDatabase();
    }

    /// Add the icon to the end of the list of status icons and to the map
    private static void addIcon(IntegrationType type, boolean defaultOnOff) {
        // Ignore if unused or already in the list
        if (isUnused(type) || iconsById.containsKey(type))
            return;

        // Add the icon with its default enabled state
        SensorBase result = SensorBase.createSensor(type);
        // Types not enabled by default are never added, and they do not set changed.
        if (result != null && result.isEnabledByDefault()) {
            result.setConnected(defaultOnOff);

            // Insert the icon
            statusIcons.add(result);
            iconsById.put(type, result);

            // Flag changed
            changed = true;
        }
    }

    private static void noOp() {
        // no op (does nothing)
    }
}
