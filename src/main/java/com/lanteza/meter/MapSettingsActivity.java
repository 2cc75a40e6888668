/*
 * Shows map settings as a grouped table with three sections: map type and traffic rows, then
 * marker, export and offset toggles, then a path-smoothing choice. onContentReady reads the Google
 * maps feature flag and fills the vendor and smoothing option lists. markStarted builds
 * settingsList, whose position numbers drive both bindItem and onItemUpdated. Each toggle stores
 * its value in a static AppUtils field and updates the settings table row with key 1 at once; some
 * also call RunModel or fire a notification. Choosing a gated option without its feature shows an
 * upgrade prompt instead of applying it.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;

public final class MapSettingsActivity extends AbstractListFragment {

    /**
     * Maps section and row to item positions. Positions 0–3 are map types, 4 is traffic, 6–10 are
     * toggles and 11 is smoothing.
     */
    private EventLog settingsList;
    /**
     * Read once in onContentReady. Gates Terrain, traffic, the Google vendor choice, and which
     * rows markStarted shows.
     */
    private boolean googleMapsEnabled;
    private SortedItemList vendorOptions;
    private SortedItemList smoothOptions;

    static final class MapSettingsIntent extends MeterBaseActivity.ActivityIntentExtras {

        MapSettingsIntent() {
            super(MapSettingsActivity.class);
        }

        MapSettingsIntent(Intent intent) {
            super(intent);
        }

        String getTitleExtra() {
            return getIntent2().getStringExtra(prefixedKey("title"));
        }

        void setTitleExtra(String v) {
            getIntent2().putExtra(prefixedKey("title"), v);
        }
    }

    private void closeScreen() {
        finish();
    }

    // Apple maps have no terrain type, so it shows as standard there
    private MapType currentMapType() {
        // Example: a stored type of Terrain with the Apple vendor reports Standard, so the
        // Standard row gets the checkmark.
        MapType type = MapView.getMapType();
        if (type == MapType.Terrain && MapView.getVendor() == MapProvider.Apple) {
            return MapType.Standard;
        }
        return type;
    }

    /**
     * Positions 1–3 map to Satellite, Hybrid and Terrain. Any other index, including 0, yields
     * Standard.
     */
    private MapType mapTypeForIndex(int idx) {
        if (idx == 1) return MapType.Satellite;
        if (idx == 2) return MapType.Hybrid;
        if (idx == 3) return MapType.Terrain;
        return MapType.Standard;
    }

    /**
     * Opens the upgrade screen modally for the given feature, with dismissal set to "back".
     */
    private static void showUpgradePrompt(Feature feature, Context context) {
        UpgradeActivity.UpgradeArgs args = new UpgradeActivity.UpgradeArgs();
        args.setFeatureId(feature);
        args.setDismissalKind("back");
        args.setModal(true);
        args.launch(context);
    }

    private void refreshCheckmark(int index) {
        // Nothing changes when the position has no index path, as for hidden rows, or when cellAt
        // returns null.
        PackedPair indexPath = settingsList.indexPathOf(index);
        if (indexPath == null) return;
        TableCell cell = TableView.cellAt(getListView(), indexPath.getSection(), indexPath.getRow());
        if (cell != null) {
            cell.setAccessoryType(mapTypeForIndex(index) == currentMapType()
                    ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None);
        }
    }

    @Override void markStarted() {
        super.markStarted();
        // The row table is rebuilt on each start, then the list is reloaded so the table view
        // matches it.
        boolean googleVendor = MapView.getVendor() == MapProvider.Google;
        settingsList = EventLog.create();
        settingsList.addSection();
        settingsList.addItem(0, AppUtils.localize("MapTypeStandard"));
        settingsList.addItem(1, AppUtils.localize("MapTypeSatellite"));
        settingsList.addItem(2, AppUtils.localize("MapTypeHybrid"));
        // Without the Google maps upgrade these rows stay visible to offer it
        if (googleVendor || !googleMapsEnabled) {
            settingsList.addItem(3, AppUtils.localize("MapTypeTerrain"));
            settingsList.addItem(4, AppUtils.localize("Traffic"));
        }
        settingsList.addSection();
        settingsList.addItem(6, AppUtils.localize("SettingsDistanceMarkersEnabled"));
        settingsList.addItem(7, AppUtils.localize("SettingsIntervalMarkersEnabled"));
        // Rows 8 and 9 are added only when the Export feature is available.
        if (FeatureGate.isAvailable(Feature.Export)) {
            settingsList.addItem(8, AppUtils.localize("SettingsPeriodicMapUploadEnabled"));
            settingsList.addItem(9, AppUtils.localize("ShareMap"));
        }
        settingsList.addItem(10, AppUtils.localize("SettingsChinaGPSOffset"));
        settingsList.addSection();
        settingsList.addItem(11, AppUtils.localize("SettingsMapSmoothPaths"));
        TableView.reloadData(getListView());
    }

    @Override TableCell bindItem(int section, int row, TableCell cell) {
        // Cells are created only when none is passed in. Type rows get Value1 with blue selection;
        // 5 and 11 also get a disclosure indicator; all other rows have no selection style.
        int position = settingsList.getPosition(section, row);
        if (cell == null) {
            switch (position) {
                case 0: case 1: case 2: case 3: {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    break;
                }
                case 5: case 11: {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
                }
                default: {
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
                }
            }
        }
        // Title and text colour are set on every bind, since cells may be reused across positions.
        cell.setText(settingsList.getTitle(section, row));
        cell.applyTextColorForState();

        switch (position) {
            case 0: case 1: case 2: case 3:
                // The checkmark is recomputed on each bind from the effective map type.
                cell.setAccessoryType(mapTypeForIndex(position) == currentMapType()
                        ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None);
                // The Terrain and traffic rows get applyTextColor when the Google maps feature is
                // missing.
                if (position == 3 && !googleMapsEnabled) {
                    cell.applyTextColor();
                }
                break;
            case 4: {
                if (!googleMapsEnabled) {
                    cell.applyTextColor();
                }
                // Without the feature, the switch is set back off and the prompt shows, so the
                // stored traffic flag is left unchanged.
                cell.createAccessory(MapView.isTrafficEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override boolean onCheckedChange(ToggleCheckBox cb, boolean isChecked) {
                        if (googleMapsEnabled) {
                            MapView.setTrafficEnabled(isChecked);
                        } else {
                            cb.setChecked(false);
                            showUpgradePrompt(Feature.GoogleMaps, getActivityContext());
                        }
                        return true;
                    }
                });
                break;
            }
            case 5:
                cell.setDetailText(vendorOptions.getTextByKey(MapView.getVendor().getCode()));
                break;
            case 6: {
                cell.createAccessory(AppUtils.distanceMarkersEnabled, new ToggleCheckBox.CheckedChangeListener() {
                    @Override boolean onCheckedChange(ToggleCheckBox cb, boolean isChecked) {
                        AppUtils.distanceMarkersEnabled = isChecked;
                        // Each marker toggle follows the same order: set the AppUtils field, write
                        // it to the settings row with key 1, then call
                        // RunModel.notifyMapSettingsChanged.
                        SqlStatement s_ = new SqlStatement(
                                "UPDATE settings SET distanceMarkersEnabled=? WHERE key=1");
                        s_.bindBoolean(AppUtils.distanceMarkersEnabled);
                        s_.step();
                        s_.close();
                        RunModel.notifyMapSettingsChanged();
                        return true;
                    }
                });
                break;
            }
            case 7: {
                cell.createAccessory(AppUtils.intervalMarkersEnabled, new ToggleCheckBox.CheckedChangeListener() {
                    @Override boolean onCheckedChange(ToggleCheckBox cb, boolean isChecked) {
                        AppUtils.intervalMarkersEnabled = isChecked;
                        SqlStatement s_ = new SqlStatement(
                                "UPDATE settings SET intervalMarkersEnabled=? WHERE key=1");
                        s_.bindBoolean(AppUtils.intervalMarkersEnabled);
                        s_.step();
                        s_.close();
                        RunModel.notifyMapSettingsChanged();
                        return true;
                    }
                });
                break;
            }
            case 8: {
                // The upload and share toggles are only stored; no notification follows.
                cell.createAccessory(AppUtils.periodicMapUpload, new ToggleCheckBox.CheckedChangeListener() {
                    @Override boolean onCheckedChange(ToggleCheckBox cb, boolean isChecked) {
                        AppUtils.periodicMapUpload = isChecked;
                        SqlStatement s_ = new SqlStatement(
                                "UPDATE settings SET periodicMapUpload=? WHERE key=1");
                        s_.bindBoolean(AppUtils.periodicMapUpload);
                        s_.step();
                        s_.close();
                        return true;
                    }
                });
                break;
            }
            case 9: {
                cell.createAccessory(AppUtils.shareMap, new ToggleCheckBox.CheckedChangeListener() {
                    @Override boolean onCheckedChange(ToggleCheckBox cb, boolean isChecked) {
                        AppUtils.shareMap = isChecked;
                        SqlStatement s_ = new SqlStatement(
                                "UPDATE settings SET shareMap=? WHERE key=1");
                        s_.bindBoolean(AppUtils.shareMap);
                        s_.step();
                        s_.close();
                        return true;
                    }
                });
                break;
            }
            case 10: {
                cell.createAccessory(AppUtils.chinaGPSOffset, new ToggleCheckBox.CheckedChangeListener() {
                    @Override boolean onCheckedChange(ToggleCheckBox cb, boolean isChecked) {
                        AppUtils.chinaGPSOffset = isChecked;
                        SqlStatement s_ = new SqlStatement(
                                "UPDATE settings SET chinaGPSOffset=? WHERE key=1");
                        s_.bindBoolean(AppUtils.chinaGPSOffset);
                        s_.step();
                        s_.close();
                        // This notification reaches MapActivity's sink while that sink is
                        // subscribed, and it calls reloadAll there.
                        NotificationCenter.fire("MapChinaGPSOffsetChangedNotification");
                        return true;
                    }
                });
                break;
            }
            case 11:
                // The detail text is the option label whose key is the current AutoMode value.
                cell.setDetailText(smoothOptions.getTextByKey(AppUtils.mapSmoothPaths.getValue()));
                break;
        }

        return cell;
    }

    @Override void onItemUpdated(int section, int row, TableCell cell) {
        int position = settingsList.getPosition(section, row);
        switch (position) {
            case 0: case 1: case 2: case 3:
                // Terrain without the feature only prompts. Otherwise the type is stored and all
                // four checkmarks are refreshed, so the old checkmark is cleared and the new one
                // set.
                if (position == 3 && !googleMapsEnabled) {
                    showUpgradePrompt(Feature.GoogleMaps, getActivityContext());
                } else {
                    MapView.setMapType(mapTypeForIndex(position));
                    refreshCheckmark(0);
                    refreshCheckmark(1);
                    refreshCheckmark(2);
                    refreshCheckmark(3);
                    // When opened modally, the screen closes after a type is picked.
                    if (isModal()) {
                        closeScreen();
                    }
                }
                break;
            case 5: {
                ChoiceDialog2 cd = new ChoiceDialog2(getActivityContext());
                cd.setTitle(AppUtils.localize("SettingsMapVendor"));
                cd.addItems(vendorOptions);
                cd.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override void onChoiceSelected(int choice) {
                        // Choosing Google without the feature prompts and keeps the current
                        // vendor. The list is reloaded either way so the detail text matches.
                        if (choice == MapProvider.Google.getCode() && !googleMapsEnabled) {
                            showUpgradePrompt(Feature.GoogleMaps, getActivityContext());
                        } else {
                            MapView.setVendor(MapProvider.fromCode(choice));
                            RunModel.notifyMapSettingsChanged();
                        }
                        TableView.reloadData(getListView());
                    }
                    @Override Integer getSelectedChoice() {
                        return MapView.getVendor().getCode();
                    }
                });
                cd.show();
                break;
            }
            case 11: {
                ChoiceDialog2 cd = new ChoiceDialog2(getActivityContext());
                cd.setTitle(AppUtils.localize("SettingsMapSmoothPaths"));
                cd.addItems(smoothOptions);
                cd.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                    @Override void onChoiceSelected(int choice) {
                        // The choice is stored as an AutoMode and written as its integer.
                        // getSelectedChoice returns the current value to preselect it.
                        AppUtils.mapSmoothPaths = AutoMode.fromValue(choice);
                        SqlStatement s_ = new SqlStatement(
                                "UPDATE settings SET mapSmoothPaths=? WHERE key=1");
                        s_.bindInt(choice);
                        s_.step();
                        s_.close();
                        TableView.reloadData(getListView());
                    }
                    @Override Integer getSelectedChoice() {
                        return AppUtils.mapSmoothPaths.getValue();
                    }
                });
                cd.show();
                break;
            }
        }
    }

    @Override
    int getItemCount() {
        // This and the next three adapter queries delegate to settingsList, so they reflect the
        // table built in markStarted.
        return settingsList.getItemCount();
    }

    @Override
    int getItemType(int section) {
        return settingsList.getItemType(section);
    }

    @Override
    int getSpanCount() {
        return settingsList.getSpanCount();
    }

    @Override
    int getPosition(int section, int row) {
        return settingsList.getPosition(section, row);
    }

    @Override void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        // The flag is read once here; markStarted and every handler use this cached value.
        googleMapsEnabled = FeatureGate.isAvailable(Feature.GoogleMaps);
        vendorOptions = SortedItemList.create();
        vendorOptions.addText(MapProvider.Google.getCode(), AppUtils.localize("SettingsMapVendorGoogle"));
        vendorOptions.addText(MapProvider.Apple.getCode(), AppUtils.localize("SettingsMapVendorApple"));
        smoothOptions = SortedItemList.create();
        smoothOptions.addText(AutoMode.Auto.getValue(), AppUtils.localize("Auto"));
        smoothOptions.addText(AutoMode.Off.getValue(), AppUtils.localize("Off"));
        MapSettingsIntent settingsIntent = new MapSettingsIntent(getIntent());
        String title = settingsIntent.getTitleExtra();
        // Uses the title extra when it is non-empty, otherwise the map tab title.
        // MapActivity.openSettings supplies one.
        setTitle(AppUtils.isEmpty(title) ? AppUtils.localize("TabMap") : title);
    }
}
