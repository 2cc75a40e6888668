/*
 * Builds and drives an advanced-settings screen as a grouped table whose rows are identified by
 * integer ids rather than by their position. buildMenuItems lays the ids out into sections in
 * menuModel. bindItem turns each (section,row) pair back into an id to style the cell and show the
 * current value, and onItemUpdated opens the matching dialog or action when a row is chosen.
 * Chosen values go into static AppUtils fields and are persisted, mostly as UPDATEs on the
 * settings row with key 1, and then the row is reloaded. The lists and the menu are rebuilt in the
 * order initOptionLists, buildOptionLists, buildMenuItems before the table reloads.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Plugs into AbstractListFragment through its overridden hooks, which supply section and row
 * counts, cell binding and tap handling. All of these read menuModel, so they need buildMenuItems
 * to have run first. restartPending links the quit and upload confirmations to markStopped.
 */
public final class SettingsAdvancedActivity extends AbstractListFragment
{
    /**
     * Section and row layout of the menu. Each entry carries an id that bindItem and onItemUpdated
     * switch on, so a row keeps its behaviour when feature gates add or drop entries ahead of it.
     */
    private EventLog menuModel;
    /**
     * Each choice list maps a stored key to a label. getTextByKey shows the current value in a
     * row, and ChoiceDialog2 hands back the key of the picked item, so every key must equal the
     * value that is saved for it.
     */
    private SortedItemList screenOnOptions;
    private SortedItemList orientationOptions;
    private SortedItemList bestRunOptions;
    /**
     * Language codes in display order, with the empty system-default code at index 0.
     * languageOptions uses these indexes as its keys, so a dialog pick can be fed straight into
     * valueAt.
     */
    private LanguageList languageList;
    private SortedItemList languageOptions;
    /**
     * All available locales, sorted, with a null system-default entry at index 0. calendarOptions
     * keys are indexes into this list.
     */
    private CalendarList calendarList;
    private SortedItemList calendarOptions;
    private SortedItemList exportLapsOptions;
    /**
     * Choices for the ascent/descent tolerance row. Key 1 stands for a step of 2 and key 0 for a
     * step of 10, through altitudeFromIndex and indexFromAltitude.
     */
    private SortedItemList textSizeOptions;
    private SortedItemList gpsErrorOptions;
    private SortedItemList sensorOptions;
    /**
     * Set by the quit and upload confirmations after they call finishAffinity, so that markStopped
     * relaunches the app.
     */
    private boolean restartPending;

    /**
     * Rebuilds the language and calendar lists with labels in the current locale. Option keys are
     * plain list indexes 0..size-1, which lets a dialog pick n map straight back through
     * valueAt(n).
     */
    private void initOptionLists()
    {
        this.languageList = new LanguageList();

        this.languageOptions = SortedItemList.create();

        for( int i = 0; i < this.languageList.size(); i++ )
            this.languageOptions.addText(i,this.languageList.labelAt(i));

        String lang = this.getLanguageCode();

        // With no override stored, the calendar list is built for
        // LocaleHelper.getSupportedLanguage instead of an empty code.
        if( lang.length() == 0 ) lang = LocaleHelper.getSupportedLanguage();

        this.calendarList = new CalendarList( lang );
        this.calendarOptions = SortedItemList.create();

        for( int i = 0; i < this.calendarList.size(); i++ )
            this.calendarOptions.addText(i,this.calendarList.labelAt(i));
    }

    /**
     * Returns the override language, or an empty string when none is set. indexOfValue then maps
     * the no-override case to the default entry at index 0.
     */
    private String getLanguageCode()
    {
        String s = LocaleHelper.getOverrideLanguage();
        if( s == null ) s = "";
        return s;
    }

    /**
     * Applies the same null-to-empty rule to the locale override behind the first-weekday row.
     * CalendarList matches this value against Locale.toString() forms such as en_GB.
     */
    private String getCalendarCode()
    {
        String s = LocaleHelper.getOverrideLocaleString();
        if( s == null ) s = "";
        return s;
    }

    /**
     * Rebuilds the fixed choice lists with freshly localized labels. The run, export, GPS and
     * sensor lists use their enum's code or value as the key, so a dialog pick n is turned back
     * with fromCode or fromValue. The screen-on and orientation keys 0 to 2 are stored exactly as
     * picked.
     */
    private void buildOptionLists()
    {
        this.screenOnOptions = SortedItemList.create();
        this.screenOnOptions.addText(0,AppUtils.localize("SettingsScreenOnAutoLock"));
        this.screenOnOptions.addText(1,AppUtils.localize("SettingsScreenOnAlways"));
        this.screenOnOptions.addText(2,AppUtils.localize("SettingsScreenOnWhenRecording"));

        this.orientationOptions = SortedItemList.create();
        this.orientationOptions.addText(0,AppUtils.localize("SettingsScreenOrientationAutoRotate"));
        this.orientationOptions.addText(1,AppUtils.localize("SettingsScreenOrientationPortrait"));
        this.orientationOptions.addText(2,AppUtils.localize("SettingsScreenOrientationLandscape"));

        this.bestRunOptions = SortedItemList.create();
        this.bestRunOptions.addText(RunModel.SplitMode.FastestAverage.getCode(),AppUtils.localize("SettingsBestRunHasFastestAverage"));
        this.bestRunOptions.addText(RunModel.SplitMode.LeastTime.getCode(),AppUtils.localize("SettingsBestRunHasLeastTime"));
        this.bestRunOptions.addText(RunModel.SplitMode.GreatestTime.getCode(),AppUtils.localize("SettingsBestRunHasGreatestTime"));
        this.bestRunOptions.addText(RunModel.SplitMode.GreatestDistance.getCode(),AppUtils.localize("SettingsBestRunHasGreatestDistance"));

        this.exportLapsOptions = SortedItemList.create();
        this.exportLapsOptions.addText(SplitMode.IntervalsOrRun.getCode(),AppUtils.localize("SettingsExportLapsIntervalsOrRun"));
        this.exportLapsOptions.addText(SplitMode.IntervalsOrSplits.getCode(),AppUtils.localize("SettingsExportLapsIntervalsOrSplits"));
        this.exportLapsOptions.addText(SplitMode.SplitsOnly.getCode(),AppUtils.localize("SettingsExportLapsSplitsOnly"));

        // Key 1 is added before key 0. indexFromAltitude and altitudeFromIndex depend only on the
        // keys, not on the order in which they are added.
        this.textSizeOptions = SortedItemList.create();
        this.textSizeOptions.addText(1,AppUtils.localize("SettingsTextSmall"));
        this.textSizeOptions.addText(0,AppUtils.localize("SettingsTextLarge"));

        this.gpsErrorOptions = SortedItemList.create();
        this.gpsErrorOptions.addText(AutoMode2.On.getValue(),AppUtils.localize("On"));
        this.gpsErrorOptions.addText(AutoMode2.Auto.getValue(),AppUtils.localize("Auto"));
        this.gpsErrorOptions.addText(AutoMode2.Off.getValue(),AppUtils.localize("Off"));

        // Keys are DeviceCapabilities.SubsystemMode codes. onItemUpdated compares the chosen mode
        // with the running subsystem to decide whether a restart is needed.
        this.sensorOptions = SortedItemList.create();
        this.sensorOptions.addText(DeviceCapabilities.SubsystemMode.Wahoo.getCode(),AppUtils.localize("Old"));
        this.sensorOptions.addText(DeviceCapabilities.SubsystemMode.Automatic.getCode(),AppUtils.localize("ActivityZoneSetAutomatic"));
        this.sensorOptions.addText(DeviceCapabilities.SubsystemMode.Device.getCode(),AppUtils.localize("New"));
    }

    /**
     * Lays out the menu. Each startMarker opens a new section, and each addEntry or addKey appends
     * a row with the given id to the current section. Rows behind feature flags are left out
     * entirely, which shifts later rows, so every lookup goes through ids and never through
     * positions.
     */
    private void buildMenuItems()
    {

        // exportFeature reads the Sensors flag. It gates the cadence and VO2 max rows further
        // down.
        boolean exportFeature = FeatureGate.isEnabled(Feature.Sensors);
        boolean exportAvail = FeatureGate.isAvailable(Feature.Export);
        boolean dashboardsFeature = FeatureGate.isEnabled(Feature.Dashboards);
        boolean lapsAvail = FeatureGate.isAvailable(Feature.Lap);

        this.menuModel = EventLog.create();
        this.menuModel.startMarker();

        // restore purchases
        this.menuModel.addEntry(0,AppUtils.localize("RestorePurchases"));
        // Id 4 sits alone in its own section. It is added with addKey, without text, because
        // bindItem sets its label from the current activity type each time the row is bound.
        this.menuModel.startMarker();

        // best run settings
        this.menuModel.addKey(4);

        // screen on
        this.menuModel.startMarker();
        this.menuModel.addEntry(1,AppUtils.localize("SettingsScreenOn"));

        // import
        this.menuModel.startMarker();
        this.menuModel.addEntry(7,AppUtils.localize("ImportURL"));
        this.menuModel.addEntry(8,AppUtils.localize("SettingsGPXImportUseLocalTimeZone"));

        // location services
        this.menuModel.startMarker();
        this.menuModel.addEntry(3,AppUtils.localize("SettingsUseLocationServices"));

        // activities
        this.menuModel.startMarker();
        this.menuModel.addEntry(5,AppUtils.localize("SummarizeActivities"));
        if( dashboardsFeature ) this.menuModel.addEntry(6,AppUtils.localize("SettingsResetDashboards"));

        // calories
        this.menuModel.startMarker();
        this.menuModel.addEntry(14,AppUtils.localize(AppUtils.useCalories ? "SettingsCaloriesFromHeartRate" : "SettingsEnergyBurnFromHeartRate"));
        // Id 15 also has no stored text. bindItem chooses its calories or energy-burn label from
        // AppUtils.useCalories.
        this.menuModel.addKey(15);
        this.menuModel.addEntry(16,AppUtils.localize(AppUtils.useCalories ? "SettingsCaloriesScalingFactorTitle" : "SettingsEnergyBurnScalingFactorTitle"));

        // ascent / descent
        this.menuModel.startMarker();
        this.menuModel.addEntry(17,AppUtils.localize("SAEDampenAscentDescent"));
        this.menuModel.addEntry(18,AppUtils.localize("SettingsAscentDescentTolerance"));
        // Opens the section for cadence, threshold power and VO2 max. With exportFeature off, only
        // the threshold power row is left in it.
        this.menuModel.startMarker();
        if( exportFeature ) this.menuModel.addEntry(21,AppUtils.localize("MaxCycleCadenceTitle"));
        this.menuModel.addEntry(13,AppUtils.localize("SettingsThresholdPower"));
        if( exportFeature ) this.menuModel.addEntry(12,AppUtils.localize("SettingsVO2MaxLong"));

        // warnings
        this.menuModel.startMarker();
        this.menuModel.addEntry(28,AppUtils.localize("LowMemoryWarning"));
        this.menuModel.addEntry(27,AppUtils.localize("SettingsUseIndoorsWarning"));
        this.menuModel.addEntry(19,AppUtils.localize("SettingsBadGPSTimeEnabled"));

        // export workouts
        this.menuModel.startMarker();
        this.menuModel.addEntry(22,AppUtils.localize("ExportWorkouts"));

        // exports
        if( exportAvail || lapsAvail )
        {
            // The stop-detection and export-laps rows join the export-workouts section and open no
            // section of their own. Lap-on-stop, in contrast, starts a separate section.
            if( exportAvail )
            {
                this.menuModel.addEntry(23,AppUtils.localize("SettingsStopDetectionInExports"));
                this.menuModel.addEntry(25,AppUtils.localize("SettingsExportLaps"));
            }

            if( lapsAvail )
            {
                this.menuModel.startMarker();
                this.menuModel.addEntry(29,AppUtils.localize("SettingsLapOnStop"));
            }
        }

        this.menuModel.startMarker();
        this.menuModel.addEntry(30,AppUtils.localize("GPSErrorReduction"));
        // The sensor subsystem row depends on the Sensors feature being available, a different
        // check from the isEnabled test used for exportFeature.
        if( FeatureGate.isAvailable(Feature.Sensors) )
        {
            this.menuModel.startMarker();
            this.menuModel.addEntry(31,AppUtils.localize("SensorsDeviceSubsystem"));
        }

        // language
        this.menuModel.startMarker();
        this.menuModel.addEntry(9,AppUtils.localize("Language"));
        this.menuModel.addEntry(10,AppUtils.localize("CalendarSettingsFirstWeekdayDefault"));

        // news
        this.menuModel.startMarker();
        this.menuModel.addEntry(33,AppUtils.localize("News"));

        // support
        this.menuModel.startMarker();
        this.menuModel.addEntry(34, AppUtils.localize("SupportID"));
        this.menuModel.addEntry(35, AppUtils.localize("RegisterUploadButton"));

        // odometer
        this.menuModel.startMarker();
        this.menuModel.addEntry(42,AppUtils.localize("LogOdometerData"));

        // Quit comes last, in a section of its own.
        this.menuModel.startMarker();
        this.menuModel.addEntry(36,AppUtils.localize("Quit"));
    }

    /**
     * Tells the user that a restart is needed, with the app name filled into both the title and
     * the message. OK finishes every activity in the task through finishAffinity. Unlike the quit
     * flow, it does not set restartPending.
     */
    private void showRestartDialog()
    {
        AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
        String name = AppUtils.getAppName();
        d.setTitle(AppUtils.format(AppUtils.localize("RestartTitleFmt"),name));
        d.setMessage(AppUtils.format(AppUtils.localize("RestartMessageFmt"),name));
        d.setPositiveLabel(AppUtils.localize("OK"));
        d.setListener(new AppAlertDialog.AlertDialogListener()
        {
            @Override
            void onPositive()
            {
                SettingsAdvancedActivity.this.finishAffinity();
            }
        });
        d.show();
    }

    /**
     * Stores the ascent/descent step both in AppUtils and in the key 1 row of the meter table,
     * where the other options on this screen use the settings table. For example, picking key 1
     * saves 2.0, and indexFromAltitude maps 2.0 back to key 1.
     */
    static void saveMinAltitudeMove(double value)
    {
        AppUtils.minAltitudeMove = value;
        SqlStatement ps = new SqlStatement("UPDATE meter SET minAltitudeMove=? WHERE key = 1");
        ps.bindDouble(value);
        ps.step();
        ps.close();
    }

    /**
     * A null or empty lang, which is what valueAt(0) returns for the system-default entry, clears
     * the override with null instead of storing an empty code.
     */
    private static void saveLanguage(String lang)
    {
        if( AppUtils.isNotEmpty(lang) )
            LocaleHelper.setOverrideLanguage(lang);
        else
            LocaleHelper.setOverrideLanguage(null);
    }

    /**
     * Applies the same rule to the locale override: the empty string from CalendarList.valueAt(0)
     * becomes null.
     */
    private static void saveCalendarFirstWeekday(String v)
    {
        if( AppUtils.isNotEmpty(v) )
            LocaleHelper.setOverrideLocale(v);
        else
            LocaleHelper.setOverrideLocale(null);
    }

    /**
     * Once the superclass has handled the stop, the app is relaunched only if the quit or upload
     * flow set restartPending.
     */
    @Override
    void markStopped()
    {
        super.markStopped();

        if( this.restartPending )
            MeterApplication.restartApp(this, "settings");
    }

    /**
     * Rebuilds the lists and the menu on every start, so labels follow the current locale and rows
     * follow the current feature gates. buildMenuItems must run before reloadData because the
     * table's counts come from menuModel.
     */
    @Override
    void markStarted()
    {
        super.markStarted();

        this.initOptionLists();
        this.buildOptionLists();
        this.buildMenuItems();
        TableView.reloadData(this.getListView());
    }

    /**
     * Resolves the row's id from menuModel and configures the cell. A newly made cell gets its
     * layout style from the id, Value1 for rows that show a detail value, and starts with no
     * selection highlight. The second switch then adds a disclosure arrow and blue highlight to
     * tappable rows, or a check-box accessory to toggles.
     */
    @Override
    TableCell bindItem(int sect,int row,TableCell v)
    {
        int id = this.menuModel.findIdByPair(sect,row);

        // The style is chosen only when a cell is created. A cell passed in keeps the style it was
        // built with.
        if( v == null )
        {
            TableCell.CellStyle style = TableCell.CellStyle.Default;

            switch( id )
            {
                case 10: style = TableCell.CellStyle.Value1; break;
                case 9: style = TableCell.CellStyle.Value1; break;
                case 1: style = TableCell.CellStyle.Value1; break;
                case 16: style = TableCell.CellStyle.Value1; break;
                case 18: style = TableCell.CellStyle.Value1; break;
                case 19: style = TableCell.CellStyle.Value1; break;
                case 20: style = TableCell.CellStyle.Value1; break;
                case 21: style = TableCell.CellStyle.Value1; break;
                case 2: style = TableCell.CellStyle.Value1; break;
                case 4: style = TableCell.CellStyle.Value1; break;
                case 13: style = TableCell.CellStyle.Value1; break;
                case 25: style = TableCell.CellStyle.Value1; break;
                case 12: style = TableCell.CellStyle.Value1; break;
                case 34: style = TableCell.CellStyle.Value1; break;
                case 30: style = TableCell.CellStyle.Value1; break;
                case 31: style = TableCell.CellStyle.Value1; break;
            }

            TableCell c = new TableCell(this.getActivityContext());
            c.setStyle(style);
            c.setSelectionStyle(TableCell.SelectionStyle.None);
            v = c;
        }

        // Sets the generic label from the menu model. Ids 4 and 15 overwrite it further down.
        v.setText(this.menuModel.textAt(sect,row));

        switch( id )
        {
            case 19:
            {
                // Shows only On or Off here. The full bad-GPS-time settings open when the row is
                // tapped.
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                v.setDetailText(AppUtils.localize(AppUtils.badGpsTimeEnabled ? "On" : "Off"));
                break;
            }

            case 20:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                v.setDetailText(TimeFormat.formatDuration(AppUtils.batterySaverTime,false));
                break;
            }

            case 21:
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                v.setDetailText(AppUtils.formatCadence(AppUtils.maxCrankRpm, true));
                break;

            case 6:
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;

            case 7:
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;

            case 8:
            {
                // Toggle rows share one pattern. The accessory starts from the static AppUtils
                // flag, and the listener updates that flag, writes it to settings key 1, closes
                // the statement and returns true.
                v.createAccessory(AppUtils.gpxImportUseLocalTimeZone,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.gpxImportUseLocalTimeZone = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET gpxImportUseLocalTimeZone=? WHERE key=1");
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 9:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                String lang = this.getLanguageCode();
                // An unknown or empty code resolves to index 0, so the row shows the default
                // label. For example, an override of fr shows French's sorted position, labelled
                // with its name in the current locale.
                int ix = this.languageList.indexOfValue(lang);
                v.setDetailText(this.languageList.labelAt(ix));
                break;
            }

            case 10:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                String s = this.getCalendarCode();
                // Matching uses the full Locale.toString() form, such as de_CH. Any code without
                // an exact match falls back to the default entry.
                int ix = this.calendarList.indexOfValue(s);
                v.setDetailText(this.calendarList.labelAt(ix));
                break;
            }

            case 1: {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // screenOn is used directly as the key, matching the 0 to 2 keys in
                // screenOnOptions.
                v.setDetailText(this.screenOnOptions.getTextByKey(AppUtils.screenOn));
                break;
            }

            case 2: {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                v.setDetailText(this.orientationOptions.getTextByKey(AppUtils.screenOrientation));
                break;
            }

            case 4:
                // The label depends on the current activity type, so it is built here at bind time
                // rather than stored in menuModel.
                v.setText(ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType()).localizeFormat("Best%sSettings"));
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // The detail is looked up by SplitMode code, the same key the best-run dialog
                // saves.
                v.setDetailText(this.bestRunOptions.getTextByKey(AppUtils.splitMode.getCode()));
                break;

            case 3: {
                v.createAccessory(AppUtils.useLocationServices,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.useLocationServices = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET useLocationServices=? WHERE key=1");
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();

                        // Persists the choice first, then starts or stops location tracking at
                        // once, so the change takes effect without leaving the screen.
                        if( b )
                            RunModel.loadLocationManager("SettingsAdvancedActivity useLocationServicesChanged");
                        else
                            RunModel.unloadLocationManager("SettingsAdvancedActivity useLocationServicesChanged");

                        return true;
                    }
                });
                break;
            }

            case 11: {
                v.createAccessory(AppUtils.maxLocationAccuracy,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.maxLocationAccuracy = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET maxLocationAccuracy=? WHERE key=1");
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();

                        // reload managers
                        RunModel.unloadLocationManager("SettingsActivity maxLocationAccuracyChanged");
                        RunModel.loadLocationManager("SettingsActivity maxLocationAccuracyChanged");
                        return true;
                    }
                });
                break;
            }

            case 13: {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                v.setDetailText(AppUtils.formatPower(AppUtils.thresholdPower,true));
                break;
            }

            case 12: {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                v.setDetailText(AppUtils.formatVo2Max(AppUtils.vo2Max));
                break;
            }

            case 27: {
                v.createAccessory(AppUtils.indoorsWarningEnabled,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.indoorsWarningEnabled = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET indoorsWarningEnabled=? WHERE key=1");
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 28: {
                // This flag is read from the database on every bind instead of from a static
                // field, and its listener writes only to the database.
                SqlStatement ps = new SqlStatement("SELECT lowMemoryWarningEnabled FROM settings WHERE key=1");
                ps.step();
                boolean b = ps.getBoolean();
                ps.close();
                v.createAccessory(b,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        SqlStatement ps = new SqlStatement("UPDATE settings SET lowMemoryWarningEnabled=? WHERE key=1");
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 32: {
                SqlStatement ps = new SqlStatement("SELECT ratings FROM settings WHERE key=1");
                ps.step();
                boolean b = ps.getBoolean();
                ps.close();
                v.createAccessory(b,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        SqlStatement ps = new SqlStatement("UPDATE settings SET ratings=? WHERE key=1");
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 33: {
                v.createAccessory(AppUtils.newsEnabled,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.newsEnabled = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET newsEnabled=? WHERE key=1");
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 17: {
                v.createAccessory(AppUtils.dampenAscentDescent,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.dampenAscentDescent = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET dampenAscentDescent=? WHERE key=1");
                        ps.bindBoolean(AppUtils.dampenAscentDescent);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 14: {
                v.createAccessory(AppUtils.caloriesFromHeartRate,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.caloriesFromHeartRate = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET caloriesFromHeartRate=? WHERE key=1");
                        ps.bindBoolean(AppUtils.caloriesFromHeartRate);
                        ps.step();
                        ps.close();
                        // After saving, RunCache.refreshAll is called. None of the other toggles
                        // on this screen call it.
                        RunCache.refreshAll();
                        return true;
                    }
                });
                break;
            }

            case 15: {
                // The text is chosen from useCalories on every bind, because this entry was added
                // without text.
                v.setText(AppUtils.localize(AppUtils.useCalories ? "SettingsCaloriesUseElevation" : "SettingsEnergyBurnUsesElevation"));
                v.createAccessory(AppUtils.caloriesUseElevation,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.caloriesUseElevation = b;
                        SqlStatement ps = new SqlStatement("UPDATE settings SET caloriesUseElevation=? WHERE key=1");
                        ps.bindBoolean(AppUtils.caloriesUseElevation);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 16: {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                v.setDetailText(AppUtils.formatScalingFactor(AppUtils.caloriesScalingFactor));
                break;
            }

            case 18: {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // The stored step is snapped to the nearer option. Any value below 6 shows key 1's
                // label, and 6 or more shows key 0's, so 2.0 gives key 1 and 10.0 gives key 0.
                v.setDetailText(this.textSizeOptions.getTextByKey(this.indexFromAltitude(AppUtils.minAltitudeMove)));
                break;
            }

            case 26: {
                v.createAccessory(AppUtils.stopDetectionDuplicateLocations,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.stopDetectionDuplicateLocations = b;
                        String sql = "UPDATE settings SET stopDetectionUsesDuplicateLocations=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindBoolean(AppUtils.stopDetectionDuplicateLocations);
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 23: {
                v.createAccessory(AppUtils.stopDetectionInExports,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.stopDetectionInExports = b;
                        String sql = "UPDATE settings SET stopDetectionInExports=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindBoolean(AppUtils.stopDetectionInExports);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 24: {
                v.createAccessory(AppUtils.compressUploads,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.compressUploads = b;
                        String sql = "UPDATE settings SET compressUploads=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindBoolean(AppUtils.compressUploads);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 25: {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // The tcxLaps code is the key, matching what the export-laps dialog stores.
                v.setDetailText(this.exportLapsOptions.getTextByKey(AppUtils.tcxLaps.getCode()));
                break;
            }

            case 29: {
                v.createAccessory(AppUtils.lapOnStop,new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox v,boolean b)
                    {
                        AppUtils.lapOnStop = b;
                        String sql = "UPDATE settings SET lapOnStop=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindBoolean(b);
                        ps.step();
                        ps.close();
                        return true;
                    }
                });
                break;
            }

            case 42:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }

            case 22:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }

            case 30:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // gpsErrorReduction is keyed by getValue, not by a code, matching how
                // gpsErrorOptions was filled.
                v.setDetailText(this.gpsErrorOptions.getTextByKey(AppUtils.gpsErrorReduction.getValue()));
                break;
            }

            case 31:
            {
                // Shows the subsystem mode saved in AppSettings, looked up by its code.
                v.setDetailText(this.sensorOptions.getTextByKey(AppSettings.getSubsystemMode().getCode()));
                break;
            }

            case 5:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }

            case 0:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }

            case 34:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                // The detail is the support id itself. Tapping the row copies it to the clipboard.
                v.setDetailText(AppUtils.supportId);
                break;
            }

            case 35:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }

            case 37:
            case 38:
            case 39:
            case 40:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }

            case 41:
            {
                v.setSelectionStyle(TableCell.SelectionStyle.Blue);
                v.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;
            }
        }

        return v;
    }

    /**
     * Handles a tap by id. Choice rows open ChoiceDialog2, preselected through getSelectedChoice,
     * and save in onChoiceSelected. Number rows use DistanceInputDialog and save only when its
     * onValueSet flag b is true. Each save ends by reloading just the tapped row, using the
     * captured sect and row.
     */
    @Override
    void onItemUpdated(int sect,int row,TableCell v)
    {
        int pos = this.menuModel.findIdByPair(sect,row);

        switch( pos )
        {
            case 10:
            {
                ChoiceDialog2 dlg = new ChoiceDialog2(this.getActivityContext());
                dlg.setTitle(AppUtils.localize("CalendarSettingsFirstWeekdayDefault"));
                dlg.addItems(this.calendarOptions);
                dlg.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        String s = SettingsAdvancedActivity.this.getCalendarCode();
                        // The dialog's keys are list indexes, so the index of the current locale
                        // is the key to preselect.
                        return SettingsAdvancedActivity.this.calendarList.indexOfValue(s);
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        // n is a list index. valueAt(0) is the empty default, which
                        // saveCalendarFirstWeekday turns into a cleared override.
                        String s = SettingsAdvancedActivity.this.calendarList.valueAt(n);
                        SettingsAdvancedActivity.saveCalendarFirstWeekday(s);
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                dlg.show();
                break;
            }

            case 37:
            {
                Ticket.clearTickets();
                Ticket.onReset();
                Ticket.onInit();
                PaidUserDefaults.clearStored();
                MeterApplication.restartApp(this,"SettingsAdvancedActivity removePurchases");
                break;
            }

            case 38:
            {
                Ticket.clearTickets();
                PaidUserDefaults.clearStored();
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("SupportRemoveDatabaseTickets"));
                    d.setPositiveLabel(AppUtils.localize("OK"));
                    d.show();
                }
                break;
            }

            case 39:
            {
                Ticket.onReset();
                PaidUserDefaults.clearStored();
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("SupportRemoveKeychainTickets"));
                    d.setPositiveLabel(AppUtils.localize("OK"));
                    d.show();
                }
                break;
            }

            case 40:
            {
                Ticket.onInit();
                PaidUserDefaults.clearStored();
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("SupportRemoveCloudTickets"));
                    d.setPositiveLabel(AppUtils.localize("OK"));
                    d.show();
                }
                break;
            }

            case 9:
            {
                ChoiceDialog2 dlg = new ChoiceDialog2(this.getActivityContext());
                dlg.setTitle(AppUtils.localize("Language"));
                dlg.addItems(this.languageOptions);
                dlg.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        String lang = SettingsAdvancedActivity.this.getLanguageCode();
                        // Index 0, the default entry, is preselected when no override exists.
                        return SettingsAdvancedActivity.this.languageList.indexOfValue(lang);
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        String lang = SettingsAdvancedActivity.this.languageList.valueAt(n);
                        SettingsAdvancedActivity.saveLanguage(lang);
                        // Only the tapped row is reloaded here. The other localized labels are
                        // rebuilt whenever onLanguageChanged or markStarted runs.
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                dlg.show();
                break;
            }

            case 25:
            {
                ChoiceDialog2 dlg = new ChoiceDialog2(this.getActivityContext());
                dlg.setTitle(AppUtils.localize("SettingsExportLaps"));
                dlg.addItems(this.exportLapsOptions);
                dlg.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        return AppUtils.tcxLaps.getCode();
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        // n is a SplitMode code. The static field and the tcxLaps column are both
                        // updated before the row reloads, so the detail shows the new label.
                        AppUtils.tcxLaps = SplitMode.fromCode(n);
                        String sql = "UPDATE settings SET tcxLaps=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindInt(n);
                        ps.step();
                        ps.close();
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                dlg.show();
                break;
            }

            case 30:
            {
                ChoiceDialog2 dlg = new ChoiceDialog2(this.getActivityContext());
                dlg.setTitle(AppUtils.localize("GPSErrorReduction"));
                dlg.addItems(this.gpsErrorOptions);
                dlg.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        return AppUtils.gpsErrorReduction.getValue();
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        AppUtils.gpsErrorReduction = AutoMode2.fromValue(n);
                        String sql = "UPDATE settings SET gpsErrorReduction=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindInt(n);
                        ps.step();
                        ps.close();
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                dlg.show();
                break;
            }

            case 18:
            {
                ChoiceDialog2 dlg = new ChoiceDialog2(this.getActivityContext());
                dlg.setTitle(AppUtils.localize("SettingsAscentDescentTolerance"));
                dlg.addItems(this.textSizeOptions);
                dlg.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        // The preselected key comes from the stored double by nearest match, the
                        // same rule bindItem uses.
                        int pos = SettingsAdvancedActivity.this.indexFromAltitude(AppUtils.minAltitudeMove);
                        return pos;
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        // Key 1 saves 2 and any other key saves 10. The value is then written
                        // through saveMinAltitudeMove.
                        double alt = SettingsAdvancedActivity.this.altitudeFromIndex(n);
                        SettingsAdvancedActivity.saveMinAltitudeMove(alt);
                    }
                });
                dlg.show();
                break;
            }

            case 1:
            {
                ChoiceDialog2 d = new ChoiceDialog2(this.getActivityContext());
                d.setTitle(AppUtils.localize("SettingsScreenOn"));
                d.addItems(this.screenOnOptions);
                d.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        return AppUtils.screenOn;
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        // The new mode is stored, persisted, and then applied to this activity at
                        // once through applyScreenOn.
                        AppUtils.screenOn = n;
                        String sql = "UPDATE settings SET screenOn=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindInt(AppUtils.screenOn);
                        ps.step();
                        ps.close();
                        AppUtils.applyScreenOn(SettingsAdvancedActivity.this);
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                d.show();
                break;
            }

            case 2:
            {
                ChoiceDialog2 d = new ChoiceDialog2(this.getActivityContext());
                d.setTitle(AppUtils.localize("SettingsScreenOrientation"));
                d.addItems(this.orientationOptions);
                d.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        return AppUtils.screenOrientation;
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        AppUtils.screenOrientation = n;
                        String sql = "UPDATE settings SET screenOrientation=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindInt(AppUtils.screenOrientation);
                        ps.step();
                        ps.close();
                        // applyTheme is called after saving, so the new orientation choice applies
                        // to this screen.
                        SettingsAdvancedActivity.this.applyTheme();
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                d.show();
                break;
            }

            case 4:
            {
                ChoiceDialog2 d = new ChoiceDialog2(this.getActivityContext());
                // The title uses the same activity-type format as the row label.
                d.setTitle(ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType()).localizeFormat("Best%sSettings"));
                d.addItems(this.bestRunOptions);
                d.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        return AppUtils.splitMode.getCode();
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        // n is a RunModel.SplitMode code and is saved into the bestRunHas column.
                        AppUtils.splitMode = RunModel.SplitMode.fromCode(n);
                        String sql = "UPDATE settings SET bestRunHas=? WHERE key=1";
                        SqlStatement ps = new SqlStatement(sql);
                        ps.bindInt(n);
                        ps.step();
                        ps.close();
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                d.show();
                break;
            }

            case 13:
            {
                DistanceInputDialog d = new DistanceInputDialog(this.getActivityContext());
                d.setTitle(AppUtils.localize("SettingsThresholdPower"));
                // Four integer digits and no decimals, so entries run from 0 to 9999.
                d.setLeftPlaces(4);
                d.setRightPlaces(0);
                d.setListener(new DistanceInputDialog.ValueListener()
                {
                    @Override
                    void onShowing(DistanceInputDialog d)
                    {
                        d.setIntValue(AppUtils.thresholdPower);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog d,boolean b)
                    {
                        if( b )
                        {
                            AppUtils.thresholdPower = d.getIntValue();
                            String sql = "UPDATE settings SET thresholdPower=?";
                            SqlStatement ps = new SqlStatement(sql);
                            ps.bindInt(AppUtils.thresholdPower);
                            ps.step();
                            ps.close();
                            TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                        }
                    }
                });
                d.show();
                break;
            }

            case 12:
            {
                DistanceInputDialog d = new DistanceInputDialog(this.getActivityContext());
                d.setTitle(AppUtils.localize("SettingsVO2Max"));
                // Two integer digits and one decimal, for example 52.5.
                d.setLeftPlaces(2);
                d.setRightPlaces(1);
                d.setListener(new DistanceInputDialog.ValueListener()
                {
                    @Override
                    void onShowing(DistanceInputDialog d)
                    {
                        d.setValue2(AppUtils.vo2Max);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog d,boolean b)
                    {
                        if( b )
                        {
                            // saveVo2Max stores the new value first, so the run update below reads
                            // the saved AppUtils.vo2Max.
                            AppUtils.saveVo2Max(d.getValue2());
                            RunState state = RunModel.getRunState();
                            // While a run is running or stopped, the new VO2 max is also written
                            // to that run as a single-field update keyed by its run id.
                            if( state == RunState.Running || state == RunState.Stopped )
                            {
                                RunUpdate msg = RunUpdate.fromProperty(RunField.VO2Max);
                                RunStore rr = new RunStore();
                                rr.setVo2Max(AppUtils.vo2Max);
                                rr.writeFieldUpdates(RunModel.getRunId(),msg);
                            }
                            TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                        }
                    }
                });
                d.show();
                break;
            }

            case 16:
            {
                String title = this.menuModel.textAt(sect,row);
                String msg = AppUtils.localize(AppUtils.useCalories ? "SettingsCaloriesScalingFactorMessage" : "SettingsEnergyBurnScalingFactorMessage");
                DistanceInputDialog d = new DistanceInputDialog(this.getActivityContext());
                d.setTitle(title);
                d.setMessage(msg);
                // One integer digit and three decimals, for example 1.125.
                d.setLeftPlaces(1);
                d.setRightPlaces(3);
                d.setListener(new DistanceInputDialog.ValueListener()
                {
                    @Override
                    void onShowing(DistanceInputDialog d)
                    {
                        d.setValue2(AppUtils.caloriesScalingFactor);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog d,boolean b)
                    {
                        if( b )
                        {
                            AppUtils.caloriesScalingFactor = d.getValue2();
                            // This factor is saved through AppSettings.putDoubleSetting, not with
                            // a direct UPDATE like the other values.
                            AppSettings.putDoubleSetting(AppUtils.caloriesScalingFactor,"caloriesScalingFactor");
                            TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                        }
                    }
                });
                d.show();
                break;
            }

            case 31:
            {
                ChoiceDialog2 d = new ChoiceDialog2(this.getActivityContext());
                d.setTitle(AppUtils.localize("SensorsDeviceSubsystem"));
                d.addItems(this.sensorOptions);
                d.setListener(new ChoiceDialog2.ChoiceDialogListener()
                {
                    @Override
                    Integer getSelectedChoice()
                    {
                        return AppSettings.getSubsystemMode().getCode();
                    }

                    @Override
                    void onChoiceSelected(int n)
                    {
                        DeviceCapabilities.SubsystemMode mode = DeviceCapabilities.SubsystemMode.fromCode(n);

                        // wahook tells whether the Wahoo subsystem should run under the chosen
                        // mode: always for Wahoo, and for Automatic only when a non-sensor device
                        // is stored.
                        boolean wahook = mode == DeviceCapabilities.SubsystemMode.Wahoo || (mode == DeviceCapabilities.SubsystemMode.Automatic && WahooDevice.hasNonSensorDeviceStored());

                        // nocifs is true when that differs from the subsystem now running. For
                        // example, running Wahoo and picking Device compares true with false, so a
                        // restart is offered. Picking Automatic with a stored device keeps both
                        // sides true, and nothing more happens.
                        boolean nocifs = DeviceCapabilities.isWahooEnabled() != wahook;

                        // The mode is saved before the restart check acts on it, so the next
                        // launch uses it.
                        AppSettings.setSubsystemMode(mode);

                        // switching subsystems needs an app restart
                        if( nocifs )
                        {
                            SettingsAdvancedActivity.this.showRestartDialog();
                            SettingsAdvancedActivity.this.buildOptionLists();
                        }
                    }
                });
                d.show();
                break;
            }

            case 21:
            {
                DistanceInputDialog d = new DistanceInputDialog(this.getActivityContext());
                d.setTitle(AppUtils.localize("EditRunMaxCycleCadence"));
                // Three integer digits, so at most 999.
                d.setLeftPlaces(3);
                d.setRightPlaces(0);

                d.setListener(new DistanceInputDialog.ValueListener()
                {
                    @Override
                    void onShowing(DistanceInputDialog d)
                    {
                        d.setIntValue(AppUtils.maxCrankRpm);
                    }

                    @Override
                    void onValueSet(DistanceInputDialog d,boolean b)
                    {
                        if( b )
                        {
                            AppUtils.maxCrankRpm = d.getIntValue();

                            // Values under 100 are raised to 100, with an alert explaining why,
                            // before saving. For example, 80 is stored as 100.
                            if( AppUtils.maxCrankRpm < 100 )
                            {
                                AppUtils.maxCrankRpm = 100;
                                AppAlertDialog ad = new AppAlertDialog(SettingsAdvancedActivity.this.getActivityContext());
                                ad.setTitle(AppUtils.localize("MaxCycleCadenceTitle"));
                                ad.setMessage(AppUtils.format(AppUtils.localize("MaxCycleCadenceMessageFmt"),AppUtils.getAppName(),100));
                                ad.setPositiveLabel(AppUtils.localize("OK"));
                                ad.show();
                            }

                            SqlStatement ps = new SqlStatement("UPDATE settings SET maxCrankRPM=?");
                            ps.bindInt(AppUtils.maxCrankRpm);
                            ps.step();
                            ps.close();
                            TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                        }
                    }
                });

                d.show();
                break;
            }

            case 19:
            {
                // The bad-GPS-time screen edits its own settings. This row only needs reloading
                // when that screen reports it is done.
                BadGpsTimeSettingsScreen sc = new BadGpsTimeSettingsScreen(this.getActivityContext());
                sc.setDoneCallback(new BadGpsTimeSettingsScreen.DoneCallback()
                {
                    @Override
                    void onDone()
                    {
                        TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                    }
                });
                sc.show();
                break;
            }

            case 20:
            {
                DurationPickerDialog d = new DurationPickerDialog(this.getActivityContext());
                d.setTitle(AppUtils.localize("SettingsBatterySaver"));
                d.setListener(new DurationPickerDialog.DurationListener()
                {
                    @Override
                    void onShowing(DurationPickerDialog d)
                    {
                        d.setDuration(AppUtils.batterySaverTime);
                    }

                    @Override
                    void onValueSet(DurationPickerDialog d,boolean b)
                    {
                        if( b )
                        {
                            AppUtils.batterySaverTime = d.getDuration();
                            SqlStatement ps = new SqlStatement("UPDATE settings SET batterySaverTime=? WHERE key=1");
                            ps.bindDouble(AppUtils.batterySaverTime);
                            ps.step();
                            ps.close();
                            TableView.reloadRow(SettingsAdvancedActivity.this.getListView(),sect,row);
                        }
                    }
                });
                d.show();
                break;
            }

            case 36:
            {
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("AreYouSureTitle"));
                    d.setNegativeLabel(AppUtils.localize("No"));
                    d.setPositiveLabel(AppUtils.localize("Yes"));
                    d.setListener(new AppAlertDialog.AlertDialogListener()
                    {
                        @Override
                        void onPositive()
                        {
                            // Ends the task and sets restartPending, so markStopped relaunches the
                            // app.
                            SettingsAdvancedActivity.this.finishAffinity();
                            SettingsAdvancedActivity.this.restartPending = true;
                        }
                    });
                    d.show();
                }
                break;
            }

            case 35:
            {
                // Only unregistered installs get the upload prompt. For a registered install the
                // tap does nothing.
                if( !AppUtils.isRegistered() )
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("RegisterUploadButton"));
                    d.setMessage(AppUtils.localize("RegisterUploadAlertMessage"));
                    d.setNegativeLabel(AppUtils.localize("Cancel"));
                    d.setPositiveLabel(AppUtils.localize("OK"));
                    d.setListener(new AppAlertDialog.AlertDialogListener()
                    {
                        @Override
                        void onPositive()
                        {
                            // Sends the app log, logcat and the meter database in that order. It
                            // then shows a confirmation whose OK ends the task with a restart
                            // pending, as Quit does.
                            UploadFile.sendAppLog(true, false, 1, 3);
                            UploadFile.sendLogcat(true, false, 2, 3);
                            UploadFile.sendMeterDb(true, 3, 3);

                            AppAlertDialog ad = new AppAlertDialog(SettingsAdvancedActivity.this.getActivityContext());
                            ad.setTitle(AppUtils.localize("RegisterUploadButton"));
                            ad.setMessage(AppUtils.format(AppUtils.localize("SupportUploadMessageFmt"), AppUtils.getAppName()));
                            ad.setPositiveLabel(AppUtils.localize("OK"));
                            ad.setListener(new AppAlertDialog.AlertDialogListener()
                            {
                                @Override
                                void onPositive()
                                {
                                    SettingsAdvancedActivity.this.finishAffinity();
                                    SettingsAdvancedActivity.this.restartPending = true;
                                }
                            });
                            ad.show();
                        }
                    });
                    d.show();
                }
                break;
            }

            case 34:
            {
                // The confirmation appears only when copyToClipboard reports success.
                if( AppUtils.copyToClipboard(AppUtils.supportId,AppUtils.localize("SupportID"),this.getActivityContext()) )
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("SupportID"));
                    d.setMessage(AppUtils.localize("SupportIDCopiedMessage"));
                    d.setPositiveLabel(AppUtils.localize("OK"));
                    d.show();
                }
                break;
            }

            case 5:
            {
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("AreYouSureTitle"));
                    d.setNegativeLabel(AppUtils.localize("Cancel"));
                    d.setPositiveLabel(AppUtils.localize("OK"));
                    d.setListener(new AppAlertDialog.AlertDialogListener()
                    {
                        @Override
                        void onPositive()
                        {
                            // summarizeActivities runs only after the user confirms.
                            Activity2.summarizeActivities();
                        }
                    });
                    d.show();
                }
                break;
            }

            case 6:
            {
                {
                    AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                    d.setTitle(AppUtils.localize("AreYouSureTitle"));
                    d.setNegativeLabel(AppUtils.localize("Cancel"));
                    d.setPositiveLabel(AppUtils.localize("OK"));
                    d.setListener(new AppAlertDialog.AlertDialogListener()
                    {
                        @Override
                        void onPositive()
                        {
                        }
                    });
                    d.show();
                }
                break;
            }

            case 41:
            {
                MeterBaseActivity.ActivityIntentExtras launcher = new SpeakTestActivity.SpeakTestLauncher();
                launcher.setModal(true);
                launcher.launch(this.getActivityContext());
                break;
            }

            case 7:
            {
                // Import URL and export workouts both open as modal activities through their
                // launcher objects.
                MeterBaseActivity.ActivityIntentExtras launcher = new ImportURLActivity.ImportRoute();
                launcher.setModal(true);
                launcher.launch(this.getActivityContext());
                break;
            }

            case 42:
            {
                // Logs the odometer data first, then shows an acknowledgement with a title only.
                AppUtils.logOdometerData();
                AppAlertDialog d = new AppAlertDialog(this.getActivityContext());
                d.setTitle(AppUtils.localize("LogOdometerData"));
                d.setPositiveLabel(AppUtils.localize("OK"));
                d.show();
                break;
            }

            case 22:
            {
                MeterBaseActivity.ActivityIntentExtras launcher = new ExportWorkoutsActivity.ExportWorkoutsActivityFactory();
                launcher.setModal(true);
                launcher.launch(this.getActivityContext());
                break;
            }
        }
    }

    /**
     * getItemCount, getItemType, getSpanCount and getPosition all read menuModel, so they reflect
     * the layout from the most recent buildMenuItems call.
     */
    @Override
    int getItemCount()
    {
        return this.menuModel.sizeHint();
    }

    @Override
    int getItemType(int sect)
    {
        // Returns the number of rows in section sect.
        return this.menuModel.countInMarker(sect);
    }

    @Override
    int getSpanCount()
    {
        // Returns the number of sections, one for each startMarker call.
        return this.menuModel.markerCount();
    }

    @Override
    int getPosition(int sect,int row)
    {
        // Returns the row's menu id, not a flat position.
        return this.menuModel.findIdByPair(sect,row);
    }

    /**
     * A language change rebuilds everything in the same order as markStarted, because every label
     * is localized when it is built.
     */
    @Override
    void onLanguageChanged()
    {
        super.onLanguageChanged();
        this.initOptionLists();
        this.buildOptionLists();
        this.buildMenuItems();
        TableView.reloadData(this.getListView());
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();
        // Grouped style shows each startMarker section as a separate group.
        this.getListView().setStyle(TableView.TableStyle.Grouped);
        this.setTitle(AppUtils.localize("SettingsAdvanced"));
    }

    /**
     * Holds a fixed set of five language codes, sorted by their names in the current app locale,
     * plus the empty system-default code in front, for six entries in all.
     */
    private static final class LanguageList
    {
        private final ArrayList<String> languages;

        LanguageList()
        {
            this.languages = new ArrayList<>();

            this.languages.add("en");
            this.languages.add("de");
            this.languages.add("fr");
            this.languages.add("it");
            this.languages.add("ja");

            // Sorting compares display names, not codes. For example, with a German app locale, de
            // sorts as Deutsch.
            Collections.sort(this.languages,new Comparator<String>()
            {
                @Override
                public int compare(String s1,String s2)
                {
                    Locale l1 = new Locale(s1);
                    Locale l2 = new Locale(s2);
                    return l1.getDisplayLanguage(LocaleHelper.getLocale()).compareToIgnoreCase(l2.getDisplayLanguage(LocaleHelper.getLocale()));
                }
            });

            // empty entry means the system default
            this.languages.add(0,"");
        }

        private int size()
        {
            return this.languages.size();
        }

        /**
         * Linear search by exact code. Null, empty and unknown codes all return 0: ja returns its
         * sorted position, while es returns 0.
         */
        private int indexOfValue(String v)
        {
            if( v == null || v.length() == 0 ) return 0;

            int ix = -1;

            for( int i = 0; i < this.languages.size(); i++ )
            {
                String s = this.languages.get(i);

                if( v.equals(s) )
                {
                    ix = i;
                    break;
                }
            }

            if( ix < 0 ) ix = 0;

            return ix;
        }

        private String valueAt(int n)
        {
            return this.languages.get(n);
        }

        /**
         * Index 0 shows the localized default label. Every other index shows the language name in
         * the current app locale.
         */
        private String labelAt(int n)
        {
            String lang = this.valueAt(n);
            if( lang != null && lang.length() != 0 ) return (new Locale(lang)).getDisplayLanguage(LocaleHelper.getLocale());
            return AppUtils.localize("CalendarDisplayNameDefault");
        }
    }

    /**
     * Key 1 maps to 2, and key 0 or any other key maps to 10.
     */
    private double altitudeFromIndex(int n)
    {
        return n == 1 ? 2 : 10;
    }

    // index of the option whose altitude step is nearest to the given value
    private int indexFromAltitude(double b)
    {
        // Compares absolute distances to the two steps, and a tie goes to key 0. For example, 4
        // gives 2 against 6, so key 1; 6 gives 4 against 4, so key 0.
        double delta1 = b - 2.0;
        double delta0 = b - 10.0;
        if( delta1 < 0 ) delta1 = -delta1;
        if( delta0 < 0 ) delta0 = -delta0;

        return delta1 < delta0 ? 1 : 0;
    }

    /**
     * Every locale reported by Locale.getAvailableLocales, sorted by full display name in the app
     * locale, with null at index 0 for the system default.
     */
    private static final class CalendarList
    {
        private final Locale defaultLocale;
        private final ArrayList<Locale> locales;

        CalendarList(String lang)
        {
            this.defaultLocale = new Locale(lang);
            // Copied into an ArrayList so it can be sorted and have the default entry inserted.
            this.locales = new ArrayList<>(Arrays.asList(Locale.getAvailableLocales()));

            Collections.sort(this.locales,new Comparator<Locale>()
            {
                @Override
                public int compare(Locale l1,Locale l2)
                {
                    return l1.getDisplayName(LocaleHelper.getLocale()).compareToIgnoreCase(l2.getDisplayName(LocaleHelper.getLocale()));
                }
            });

            // null entry means the system default
            this.locales.add(0,null);
        }

        private int size()
        {
            return this.locales.size();
        }

        private int indexOfValue(String v)
        {
            if( v == null || v.length() == 0 ) return 0;

            int ix = -1;

            for( int i = 0; i < this.locales.size(); i++ )
            {
                Locale l = this.locales.get(i);

                // Null entries are skipped. compareTo returning 0 means an exact string match with
                // Locale.toString().
                if( l != null && v.compareTo(l.toString()) == 0 )
                {
                    ix = i;
                    break;
                }
            }

            if( ix < 0 ) ix = 0;

            return ix;
        }

        private String valueAt(int n)
        {
            Locale l = this.locales.get(n);
            // The null default becomes an empty string, which is the value that clears the
            // override.
            return l != null ? l.toString() : "";
        }

        private String labelAt(int n)
        {
            String s = null;
            Locale l = this.locales.get(n);
            if( l == null )
                s = AppUtils.localize("CalendarDisplayNameDefault");
            else
                s = l.getDisplayName(LocaleHelper.getLocale());
            return s;
        }
    }

    /**
     * Launcher object that opens this screen by passing its class to ActivityIntentExtras.
     */
    static final class SettingsAdvancedActivityLink extends MeterBaseActivity.ActivityIntentExtras
    {
        SettingsAdvancedActivityLink()
        {
            super(SettingsAdvancedActivity.class);
        }
    }
}
