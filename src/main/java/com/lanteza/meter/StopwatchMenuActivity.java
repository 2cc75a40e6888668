/*
 * Shows a grouped settings menu for workouts and opens a sub-screen or an upgrade screen when a
 * row is tapped. onBeforeCreate copies feature availability into boolean fields. markStarted then
 * builds the menu into an EventLog and reloads the table. The table callbacks (getSpanCount,
 * getItemType, getItemCount, getPosition, bindItem, onItemUpdated) all read that EventLog, so it
 * must be built before the table asks for rows. Choosing the workout explorer row exports the
 * current run as KML and uploads it. It also subscribes a listener that opens the run's page once
 * the upload notification arrives, then unsubscribes.
 */
package com.lanteza.meter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class StopwatchMenuActivity extends AbstractListFragment {
    /**
     * Availability flags taken from FeatureGate once, in onBeforeCreate. bindItem uses them to
     * decide which rows get applyTextColor, and onItemUpdated uses them to choose between the real
     * screen and the upgrade screen.
     */
    private boolean emailUpdatesEnabled;
    /**
     * Despite its name, this holds FeatureGate availability of Strava, not whether an account is
     * linked. buildMenu checks the link separately with StravaLink.hasAccessToken.
     */
    private boolean stravaConnected;
    /**
     * FeatureGate availability of MyFitnessPal. Stored credentials are checked separately in
     * buildMenu through MyFitnessPalLink.hasCredentials.
     */
    private boolean fitnessPalConnected;
    private boolean bikesEnabled;
    private boolean shoesEnabled;
    private boolean stopDetectionEnabled;
    private boolean sensorsEnabled;
    private boolean workoutExplorerEnabled;
    private boolean pedometerEnabled;
    private boolean calendarSyncEnabled;
    private boolean healthEnabled;
    /**
     * Menu layout: sections opened by startMarker, each holding entries keyed by an integer id.
     * Every markStarted replaces it, and every table callback maps (section, row) to an id or back
     * through it.
     */
    private EventLog menuBuilder;
    /**
     * Created in onContentReady and subscribed only when the workout explorer upload starts. It is
     * removed again in handleUploadResult once a KML result has been handled.
     */
    private ValueSink notificationListener;
    private final boolean legacyMode;

    public StopwatchMenuActivity() {
        legacyMode = false;
    }

    @Override // com.lanteza.meter.AbstractListFragment
    void onBeforeCreate() {
        super.onBeforeCreate();
        this.emailUpdatesEnabled = FeatureGate.isAvailable(Feature.EmailUpdates);
        this.stravaConnected = FeatureGate.isAvailable(Feature.Strava);
        this.fitnessPalConnected = FeatureGate.isAvailable(Feature.MyFitnessPal);
        this.bikesEnabled = FeatureGate.isAvailable(Feature.Bikes);
        this.shoesEnabled = FeatureGate.isAvailable(Feature.Shoes);
        this.stopDetectionEnabled = FeatureGate.isAvailable(Feature.StopDetection);
        this.sensorsEnabled = FeatureGate.isAvailable(Feature.Sensors);
        this.workoutExplorerEnabled = FeatureGate.isAvailable(Feature.WorkoutExplorer);
        this.pedometerEnabled = FeatureGate.isAvailable(Feature.Pedometer);
        this.calendarSyncEnabled = FeatureGate.isAvailable(Feature.CalendarSync);
        this.healthEnabled = FeatureGate.isAvailable(Feature.Health);
    }

    @Override // com.lanteza.meter.AbstractListFragment
    void onContentReady() {
        super.onContentReady();
        // Grouped style makes each startMarker in buildMenu show up as a separate block of rows.
        getListView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("SettingsWorkoutSettings"));
        this.notificationListener = new ValueSink() {
            @Override
            public void put(String name, Object value) {
                // Other notification names delivered to this sink are ignored, so only upload
                // results reach handleUploadResult.
                if (name.equals("UploadSucceededNotification")) {
                    StopwatchMenuActivity.this.handleUploadResult(value);
                }
            }
        };
    }

    /**
     * Rebuilds the whole menu from current state: two stopwatch rows (ids 0 and 1), a sharing
     * section, a gear and toggle section (19 to 25), an optional sensors section (26), the workout
     * explorer (27) and the all-settings row (28). Which id a row gets decides both its cell kind
     * in bindItem and its action in onItemUpdated.
     */
    private void buildMenu() {
        // Assigning a fresh builder drops the previous layout, so repeated markStarted calls do
        // not append duplicate rows.
        this.menuBuilder = EventLog.create();
        this.menuBuilder.startMarker();
        this.menuBuilder.addEntry(0, AppUtils.localize("SettingsStopwatchPages"));
        this.menuBuilder.addEntry(1, AppUtils.localize("SettingsStopwatchSettings"));
        this.menuBuilder.startMarker();
        if (FriendsManager.isUIEnabled()) {
            // Id 3 is bound as a SwitchCell for sharing live workouts; id 2 is a plain disclosure
            // row. onItemUpdated opens the friends tab for both.
            int friendsId = FriendsManager.isFriendsReady() ? 3 : 2;
            this.menuBuilder.addEntry(friendsId, AppUtils.localize("Friends"));
        }
        // Id 4 (a switch) is used only when the feature is available and recipients exist. For
        // example, with the feature available but no recipients the row gets id 5, and tapping it
        // opens the email updates settings screen instead.
        int emailEntryId = 5;
        if (this.emailUpdatesEnabled && EmailUpdates.hasRecipients()) {
            emailEntryId = 4;
        }
        this.menuBuilder.addEntry(emailEntryId, AppUtils.localize("TabEmailUpdates"));
        // Walk workouts list MyFitnessPal before Strava; every other type lists Strava first. The
        // ids are chosen the same way in both branches, only the order differs.
        if (AppUtils.getWorkoutType() == ActivityType2.Walk) {
            if (MyFitnessPalLink.isAllowed()) {
                // Id 12 becomes a SwitchCell bound to auto upload; id 13 is a plain row that opens
                // the MyFitnessPal screen or the upgrade screen.
                int fitnessEntryId = this.fitnessPalConnected && MyFitnessPalLink.hasCredentials() ? 12 : 13;
                this.menuBuilder.addEntry(fitnessEntryId, AppUtils.localize("TabMyFitnessPal"));
            }
            // Id 10 (switch for Strava upload) needs both availability and a stored access token;
            // otherwise the row is id 11. Example: available but no token gives 11, and tapping it
            // still opens StravaActivity.
            int stravaEntryId = this.stravaConnected && StravaLink.hasAccessToken() ? 10 : 11;
            this.menuBuilder.addEntry(stravaEntryId, AppUtils.localize("TabStrava"));
        } else {
            int stravaEntryId2 = this.stravaConnected && StravaLink.hasAccessToken() ? 10 : 11;
            this.menuBuilder.addEntry(stravaEntryId2, AppUtils.localize("TabStrava"));
            if (MyFitnessPalLink.isAllowed()) {
                int fitnessEntryId2 = this.fitnessPalConnected && MyFitnessPalLink.hasCredentials() ? 12 : 13;
                this.menuBuilder.addEntry(fitnessEntryId2, AppUtils.localize("TabMyFitnessPal"));
            }
        }
        this.menuBuilder.startMarker();
        // Cycle workouts list the bike row first; every other type lists shoes first.
        if (AppUtils.getWorkoutType() == ActivityType2.Cycle) {
            this.menuBuilder.addEntry(19, AppUtils.localize("BikeSng"));
            this.menuBuilder.addEntry(20, AppUtils.localize("ShoesSng"));
        } else {
            this.menuBuilder.addEntry(20, AppUtils.localize("ShoesSng"));
            this.menuBuilder.addEntry(19, AppUtils.localize("BikeSng"));
        }
        // Ids 21 to 25 are always added. bindItem gives them non-selectable cells with a checkbox
        // accessory, so tapping the row itself does nothing in onItemUpdated.
        this.menuBuilder.addEntry(21, AppUtils.localize("SettingsStopDetection"));
        this.menuBuilder.addEntry(22, AppUtils.localize("SettingsUseSteps"));
        this.menuBuilder.addEntry(23, AppUtils.localize("SettingsUseStepDistance"));
        this.menuBuilder.addEntry(24, AppUtils.localize("SettingsUseIndoors"));
        this.menuBuilder.addEntry(25, AppUtils.localize("InternetAccessSwitch"));
        // Checks platform support, not availability. An unavailable but supported sensors feature
        // still gets its own section, and tapping it leads to the upgrade screen.
        if (FeatureGate.isSupportedOnPlatform(Feature.Sensors)) {
            this.menuBuilder.startMarker();
            this.menuBuilder.addEntry(26, AppUtils.localize("SensorsSectionTitle"));
        }
        this.menuBuilder.startMarker();
        this.menuBuilder.addEntry(27, AppUtils.localize("WorkoutExplorer"));
        this.menuBuilder.startMarker();
        this.menuBuilder.addEntry(28, AppUtils.localize("SettingsAll"));
    }

    /**
     * Opens a modal upgrade screen for the given feature with dismissal kind "back". onItemUpdated
     * calls it whenever a gated row is tapped while its feature is unavailable.
     */
    private static void openUpgradeScreen(Feature feature, Context context) {
        UpgradeActivity.UpgradeArgs intentBuilder = new UpgradeActivity.UpgradeArgs();
        intentBuilder.setFeatureId(feature);
        intentBuilder.setDismissalKind("back");
        intentBuilder.setModal(true);
        intentBuilder.start(context);
    }

    private void handleUploadResult(Object value) {
        // The notification value is expected to be a JSONObject; a null value ends the method
        // without doing anything.
        JSONObject json = (JSONObject) value;
        if (json != null) {
            // A missing Output key falls back to the default, which matches neither suffix, so the
            // result is treated as not KML.
            String outputFile = json.optString("Output", "");
            boolean isKml = false;
            // For example, "run.kml.gz" matches the second suffix and "run.gpx" matches neither;
            // in the latter case the listener stays subscribed for the next notification.
            if (outputFile.endsWith(".kml") || outputFile.endsWith(".kml.gz")) {
                isKml = true;
            }
            if (isKml) {
                // Uses the run currently held by RunModel, not anything from the notification. An
                // invalid id returns before unsubscribing, so the listener keeps waiting.
                int runId = RunModel.getRunId();
                if (!RunStore.isValidRunId(runId)) {
                    return;
                }
                String siteUrl = RunStore.buildRunUrl(runId, "kml");
                Intent siteIntent = AppUtils.createIntent(siteUrl);
                // If no activity can handle the intent, the error is shown and the method still
                // goes on to unsubscribe.
                try {
                    AppUtils.launchActivity(this, siteIntent, siteUrl);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showError(getActivityContext(), e);
                }
                // Unsubscribing here means one workout explorer tap opens at most one run page,
                // however many upload notifications follow.
                NotificationCenter.unsubscribe("UploadSucceededNotification", this.notificationListener);
            }
        }
    }

    @Override // com.lanteza.meter.AbstractListFragment
    void markStarted() {
        super.markStarted();
        buildMenu();
        TableView.reloadData(getListView());
    }

    @Override // com.lanteza.meter.AbstractListFragment
    TableCell bindItem(int section, int row, TableCell cell) {
        // Looks up the row's id first; every branch below, and the listeners created here, key off
        // this id rather than off section and row.
        final int id = this.menuBuilder.findIdByPair(section, row);
        if (cell == null) {
            if (id == 0) {
                cell = new ContainerCell(getActivityContext());
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            } else if (id == 1 || id == 19 || id == 20) {
                cell = new TableCell(getActivityContext());
                cell.setStyle(TableCell.CellStyle.Value1);
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            } else if (id == 3 || id == 4 || id == 6 || id == 10 || id == 12 || id == 14 || id == 16) {
                cell = new SwitchCell(getActivityContext());
            } else if (id >= 21 && id <= 25) {
                // rows that carry their own switch and are not selectable
                cell = new TableCell(getActivityContext());
                cell.setSelectionStyle(TableCell.SelectionStyle.None);
            } else {
                cell = new TableCell(getActivityContext());
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            }
        }
        // The title is set for reused cells too, because a cell may have held another row's title
        // before.
        cell.setText(this.menuBuilder.getTitle(section, row));
        // A final copy of the reassigned parameter, so the anonymous listeners can refer to the
        // cell.
        final TableCell boundCell = cell;
        switch (id) {
            case 0: {
                ItemRegistry pages = ItemRegistry.getInstance();
                ((ContainerCell) cell).setTotalCellCount(pages.getPages().size());
                break;
            }
            case 3: {
                SwitchCell switchCell = (SwitchCell) cell;
                switchCell.setOn(FriendsManager.isShareLiveWorkouts());
                switchCell.setSwitchListener(new SwitchCell.SwitchListener() {
                    @Override
                    void onClick(SwitchCell clicked) {
                        // The position is looked up again at click time because the menu may have
                        // been rebuilt since binding. If the id is gone, the click is dropped;
                        // otherwise it is forwarded to onItemUpdated as if the row had been
                        // tapped.
                        PackedPair position = StopwatchMenuActivity.this.menuBuilder.findPosition(id);
                        if (position != null) {
                            StopwatchMenuActivity.this.onItemUpdated(position.getSection(), position.getRow(), boundCell);
                        }
                    }

                    @Override
                    boolean onToggle(SwitchCell toggled, boolean on) {
                        // The setting is written as soon as the switch changes, with no
                        // confirmation step.
                        FriendsManager.setShareLiveWorkouts(on);
                        return true;
                    }
                });
                break;
            }
            case 4: {
                SwitchCell switchCell = (SwitchCell) cell;
                switchCell.setOn(EmailUpdates.isEnabled());
                switchCell.setSwitchListener(new SwitchCell.SwitchListener() {
                    @Override
                    void onClick(SwitchCell clicked) {
                        PackedPair position = StopwatchMenuActivity.this.menuBuilder.findPosition(id);
                        if (position != null) {
                            StopwatchMenuActivity.this.onItemUpdated(position.getSection(), position.getRow(), boundCell);
                        }
                    }

                    @Override
                    boolean onToggle(SwitchCell toggled, boolean on) {
                        EmailUpdates.setEnabled(on);
                        // Turning email updates on lets the mailbox store send a notification if
                        // it has changed. Turning them off also clears emailEveryRun in the
                        // register row with key 1 through raw SQL.
                        if (on) {
                            EmailMailboxStore.notifyIfChanged();
                        } else {
                            SqlStatement.executeRawSql("UPDATE register SET emailEveryRun=0 WHERE key=1");
                        }
                        return true;
                    }
                });
                break;
            }
            case 5:
                // Plain rows call applyTextColor only when their feature is unavailable. The same
                // pattern repeats for ids 11, 13, 15, 17 and 19 to 27.
                if (!this.emailUpdatesEnabled) {
                    cell.applyTextColor();
                }
                break;
            case 10: {
                SwitchCell switchCell = (SwitchCell) cell;
                switchCell.setOn(StravaLink.isStravaEnabled());
                switchCell.setSwitchListener(new SwitchCell.SwitchListener() {
                    @Override
                    void onClick(SwitchCell clicked) {
                        PackedPair position = StopwatchMenuActivity.this.menuBuilder.findPosition(id);
                        if (position != null) {
                            StopwatchMenuActivity.this.onItemUpdated(position.getSection(), position.getRow(), boundCell);
                        }
                    }

                    @Override
                    boolean onToggle(SwitchCell toggled, boolean on) {
                        StravaLink.setStravaEnabled(on);
                        return true;
                    }
                });
                break;
            }
            case 11:
                if (!this.stravaConnected) {
                    cell.applyTextColor();
                }
                break;
            case 12: {
                SwitchCell switchCell = (SwitchCell) cell;
                switchCell.setOn(MyFitnessPalLink.isAutoUpload());
                switchCell.setSwitchListener(new SwitchCell.SwitchListener() {
                    @Override
                    void onClick(SwitchCell clicked) {
                        PackedPair position = StopwatchMenuActivity.this.menuBuilder.findPosition(id);
                        if (position != null) {
                            StopwatchMenuActivity.this.onItemUpdated(position.getSection(), position.getRow(), boundCell);
                        }
                    }

                    @Override
                    boolean onToggle(SwitchCell toggled, boolean on) {
                        MyFitnessPalLink.setAutoUpload(on);
                        return true;
                    }
                });
                break;
            }
            case 13:
                if (!this.fitnessPalConnected) {
                    cell.applyTextColor();
                }
                break;
            case 14: {
                SwitchCell switchCell = (SwitchCell) cell;
                switchCell.setOn(CalendarSettings.isSyncEnabled());
                switchCell.setSwitchListener(new SwitchCell.SwitchListener() {
                    @Override
                    void onClick(SwitchCell clicked) {
                        PackedPair position = StopwatchMenuActivity.this.menuBuilder.findPosition(id);
                        if (position != null) {
                            StopwatchMenuActivity.this.onItemUpdated(position.getSection(), position.getRow(), boundCell);
                        }
                    }

                    @Override
                    boolean onToggle(SwitchCell toggled, boolean on) {
                        CalendarSettings.setSyncEnabled(on);
                        return true;
                    }
                });
                break;
            }
            case 15:
                if (!this.calendarSyncEnabled) {
                    cell.applyTextColor();
                }
                break;
            case 16: {
                SwitchCell switchCell = (SwitchCell) cell;
                switchCell.setOn(FeatureFlags.isDebugBuild());
                switchCell.setSwitchListener(new SwitchCell.SwitchListener() {
                    @Override
                    void onClick(SwitchCell clicked) {
                        PackedPair position = StopwatchMenuActivity.this.menuBuilder.findPosition(id);
                        if (position != null) {
                            StopwatchMenuActivity.this.onItemUpdated(position.getSection(), position.getRow(), boundCell);
                        }
                    }

                    @Override
                    boolean onToggle(SwitchCell toggled, boolean on) {
                        FeatureFlags.setDemoMode(on);
                        return true;
                    }
                });
                break;
            }
            case 17:
                if (!this.healthEnabled) {
                    cell.applyTextColor();
                }
                break;
            case 19:
                // The detail text shows the name of the currently selected bike. Selection style
                // and accessory are set again on every bind, including for reused cells.
                cell.setDetailText(BikeStore.getName(BikeStore.getSelectedId()));
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (!this.bikesEnabled) {
                    cell.applyTextColor();
                }
                break;
            case 20:
                cell.setDetailText(Shoes.getNameById(Shoes.getEffectiveSelectedId()));
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                if (!this.shoesEnabled) {
                    cell.applyTextColor();
                }
                break;
            case 21: {
                if (!this.stopDetectionEnabled) {
                    cell.applyTextColor();
                }
                // The stop detection checkbox is created only when a selected Activity2 exists;
                // otherwise the row shows just its title.
                Activity2 preferences = Activity2.getSelected();
                if (preferences != null) {
                    cell.createAccessory(Activity2.isSelectedStopDetection(), new ToggleCheckBox.CheckedChangeListener() {
                        @Override
                        boolean onCheckedChange(ToggleCheckBox view, boolean on) {
                            // The new state is handled by SettingsActivity.toggleStopDetection,
                            // which receives the checkbox view and the context.
                            SettingsActivity.toggleStopDetection(view, StopwatchMenuActivity.this.getActivityContext());
                            return true;
                        }
                    });
                }
                break;
            }
            case 22:
                if (!this.pedometerEnabled) {
                    cell.applyTextColor();
                }
                cell.createAccessory(Activity2.isSelectedUseSteps(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox view, boolean on) {
                        SettingsActivity.toggleUseSteps(view, StopwatchMenuActivity.this.getActivityContext());
                        return true;
                    }
                });
                break;
            case 23:
                if (!this.pedometerEnabled) {
                    cell.applyTextColor();
                }
                cell.createAccessory(Activity2.isSelectedUseStepDistance(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox view, boolean on) {
                        SettingsActivity.toggleUseStepDistance(view, StopwatchMenuActivity.this.getActivityContext());
                        return true;
                    }
                });
                break;
            case 24:
                cell.createAccessory(Activity2.isSelectedUseIndoors(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox view, boolean on) {
                        // Unlike the other toggles, this one also passes the string
                        // "SettingsActivity" along with the view and the context.
                        SettingsActivity.toggleUseIndoors(view, "SettingsActivity",
                                StopwatchMenuActivity.this.getActivityContext());
                        return true;
                    }
                });
                break;
            case 25:
                // the switch shows internet access as allowed, the preference stores it as disabled
                cell.createAccessory(!Activity2.isSelectedOfflineEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox view, boolean on) {
                        SettingsActivity.toggleOffline(view, StopwatchMenuActivity.this.getActivityContext());
                        return true;
                    }
                });
                break;
            case 26:
                if (!this.sensorsEnabled) {
                    cell.applyTextColor();
                }
                break;
            case 27:
                if (!this.workoutExplorerEnabled) {
                    cell.applyTextColor();
                }
                break;
            default:
                break;
        }
        return cell;
    }

    @Override // com.lanteza.meter.AbstractListFragment
    void onItemUpdated(int section, int row, TableCell cell) {
        int id = this.menuBuilder.findIdByPair(section, row);
        if (id != 0) {
            if (id == 1) {
                StopwatchSettingsActivity.ShowPagesIntent stopwatchSettingsLauncher = new StopwatchSettingsActivity.ShowPagesIntent();
                // Opens the stopwatch settings screen with its pages part turned off; pages are
                // reached through id 0 instead.
                stopwatchSettingsLauncher.setShowPages(false);
                stopwatchSettingsLauncher.setModal(true);
                stopwatchSettingsLauncher.start(getActivityContext());
                return;
            } else if (id != 2 && id != 3) {
                if (id != 4) {
                    if (id != 5) {
                        switch (id) {
                            case 10:
                            case 11:
                                // Only the feature flag is checked here, so an available but
                                // unlinked Strava (id 11) still opens StravaActivity.
                                if (this.stravaConnected) {
                                    MeterBaseActivity.ActivityIntentExtras stravaLauncher = new StravaActivity.StravaActivityKey();
                                    stravaLauncher.setModal(true);
                                    stravaLauncher.launch(getActivityContext());
                                    return;
                                }
                                openUpgradeScreen(Feature.Strava, getActivityContext());
                                return;
                            case 12:
                            case 13:
                                if (this.fitnessPalConnected) {
                                    MeterBaseActivity.ActivityIntentExtras fitnessPalLauncher = new MyFitnessPalActivity.MyFitnessPalActivityLauncher();
                                    fitnessPalLauncher.setModal(true);
                                    fitnessPalLauncher.launch(getActivityContext());
                                    return;
                                }
                                openUpgradeScreen(Feature.MyFitnessPal, getActivityContext());
                                return;
                            case 14:
                            case 15:
                                // When calendar sync is available, tapping does nothing; the row's
                                // switch is the only control.
                                if (this.calendarSyncEnabled) {
                                    return;
                                }
                                openUpgradeScreen(Feature.CalendarSync, getActivityContext());
                                return;
                            case 16:
                            case 17:
                                if (this.healthEnabled) {
                                    return;
                                }
                                openUpgradeScreen(Feature.Health, getActivityContext());
                                return;
                            default:
                                switch (id) {
                                    case 19:
                                        if (this.bikesEnabled) {
                                            BikesListActivity.BikesListIntent bikesListLauncher = new BikesListActivity.BikesListIntent();
                                            bikesListLauncher.setSetSelectedBikeId(true);
                                            bikesListLauncher.setModal(true);
                                            bikesListLauncher.start(getActivityContext());
                                            return;
                                        }
                                        openUpgradeScreen(Feature.Bikes, getActivityContext());
                                        return;
                                    case 20:
                                        if (this.shoesEnabled) {
                                            ShoesListActivity.ShoesListReader shoesListLauncher = new ShoesListActivity.ShoesListReader();
                                            shoesListLauncher.setSetSelectedShoesId(true);
                                            shoesListLauncher.setModal(true);
                                            shoesListLauncher.start(getActivityContext());
                                            return;
                                        }
                                        openUpgradeScreen(Feature.Shoes, getActivityContext());
                                        return;
                                    default:
                                        switch (id) {
                                            case 26:
                                                if (this.sensorsEnabled) {
                                                    // With sensors available, the device's sensor
                                                    // support decides between SensorsActivity and
                                                    // DevicesActivity.
                                                    if (DeviceCapabilities.supportsSensors()) {
                                                        MeterBaseActivity.ActivityIntentExtras sensorsLauncher = new SensorsActivity.SensorsRoute();
                                                        sensorsLauncher.setModal(true);
                                                        sensorsLauncher.launch(getActivityContext());
                                                        return;
                                                    } else {
                                                        MeterBaseActivity.ActivityIntentExtras devicesLauncher = new DevicesActivity.DevicesIntent();
                                                        devicesLauncher.setModal(true);
                                                        devicesLauncher.launch(getActivityContext());
                                                        return;
                                                    }
                                                } else {
                                                    openUpgradeScreen(Feature.Sensors, getActivityContext());
                                                    return;
                                                }
                                            case 27:
                                                // Queries FeatureGate live instead of using the
                                                // cached workoutExplorerEnabled, so this tap follows
                                                // current availability even if the row was drawn
                                                // from an older snapshot.
                                                if (FeatureGate.isAvailable(Feature.WorkoutExplorer)) {
                                                    // When no workout is in progress, the latest stored
                                                    // run is loaded for review so that getRunId below
                                                    // refers to it.
                                                    if (RunModel.getRunState() == RunState.Ready) {
                                                        int lastRunId = RunStore.getLatestRunId();
                                                        if (RunStore.isValidRunId(lastRunId)) {
                                                            RunModel.modelReview(lastRunId);
                                                        }
                                                    }
                                                    final int runId = RunModel.getRunId();
                                                    // Nothing happens if there is no valid run or if
                                                    // recent workouts are already shared.
                                                    if (RunStore.isValidRunId(runId) && !FriendsManager.isSharedRecentWorkouts()) {
                                                        // The export uses the global useIndoors setting. If
                                                        // it produces no file, the method returns without
                                                        // uploading or subscribing.
                                                        KmlExporter kmlExporter = new KmlExporter(runId, LapEvent.OnDone, true, AppUtils.useIndoors, false);
                                                        if (kmlExporter.getFile() != null) {
                                                            // The file is queued, pending uploads are started
                                                            // and paused ones resumed. Subscribing afterwards
                                                            // lets handleUploadResult open the run's KML page
                                                            // once the upload reports success.
                                                            UploadFile.sendDataFile(kmlExporter.getFileName(), kmlExporter.getBytes());
                                                            UploadFile.uploadPending();
                                                            UploadFile.resumeAll();
                                                            NotificationCenter.subscribe("UploadSucceededNotification", this.notificationListener);
                                                            return;
                                                        }
                                                        return;
                                                    }
                                                    return;
                                                }
                                                openUpgradeScreen(Feature.WorkoutExplorer, getActivityContext());
                                                return;
                                            case 28:
                                                MeterBaseActivity.ActivityIntentExtras settingsLauncher = new SettingsActivity.SettingsActivityLauncher();
                                                settingsLauncher.setModal(true);
                                                settingsLauncher.launch(getActivityContext());
                                                return;
                                            default:
                                                return;
                                        }
                                }
                        }
                    } else if (this.emailUpdatesEnabled) {
                        MeterBaseActivity.ActivityIntentExtras emailUpdatesSettingsLauncher = new EmailUpdatesSettingsActivity.SettingsActivityLauncher();
                        emailUpdatesSettingsLauncher.setModal(true);
                        emailUpdatesSettingsLauncher.launch(getActivityContext());
                        return;
                    } else {
                        openUpgradeScreen(Feature.EmailUpdates, getActivityContext());
                        return;
                    }
                } else if (this.emailUpdatesEnabled) {
                    MeterBaseActivity.ActivityIntentExtras emailUpdatesLauncher = new EmailUpdatesActivity.EmailUpdatesActivityLauncher();
                    emailUpdatesLauncher.setModal(true);
                    emailUpdatesLauncher.launch(getActivityContext());
                    return;
                } else {
                    openUpgradeScreen(Feature.EmailUpdates, getActivityContext());
                    return;
                }
            } else {
                MeterBaseActivity.ActivityIntentExtras friendsTabLauncher = new FriendsTabActivity.FriendsTabRoute();
                friendsTabLauncher.setModal(true);
                friendsTabLauncher.launch(getActivityContext());
                return;
            }
        } else {
            MeterBaseActivity.ActivityIntentExtras stopwatchPagesLauncher = new StopwatchSettingsPagesActivity.Launcher();
            stopwatchPagesLauncher.setModal(true);
            stopwatchPagesLauncher.launch(getActivityContext());
        }
    }

    @Override // com.lanteza.meter.AbstractListFragment
    int getItemCount() {
        // Total number of rows, as sized by the builder.
        return this.menuBuilder.sizeHint();
    }

    @Override // com.lanteza.meter.AbstractListFragment
    int getItemType(int section) {
        return this.menuBuilder.countInMarker(section);
    }

    @Override // com.lanteza.meter.AbstractListFragment
    int getSpanCount() {
        return this.menuBuilder.markerCount();
    }

    @Override // com.lanteza.meter.AbstractListFragment
    int getPosition(int section, int row) {
        return this.menuBuilder.findIdByPair(section, row);
    }

    /**
     * Launch key that points the shared intent helper at this class, so callers can open the menu
     * the same way it opens its own sub-screens.
     */
    static final class StopwatchMenuLauncher extends MeterBaseActivity.ActivityIntentExtras {
        StopwatchMenuLauncher() {
            super(StopwatchMenuActivity.class);
        }
    }
}
