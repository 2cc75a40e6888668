/*
 * Shows a grouped list with one row per activity type, thirteen tuning constants and a reset row,
 * and keeps each constant both in a static field of AppUtils and in row key 1 of the meter or
 * settings table. onContentReady builds an EventLog that maps each (section, row) pair to a row
 * tag, and bindItem and onItemUpdated look up that tag to choose how a row looks and what a tap
 * does. The settings editors read the current static value when shown. When the edit is confirmed
 * they update that value and the database, then reload the row so bindItem redraws it from the
 * field. The reset row restores default values through saveDefaults and reloads the whole list.
 */
package com.lanteza.meter;

/**
 * Answers the AbstractListFragment callbacks (row counts, section count, headers, binding and
 * taps) by querying the EventLog held in table, so the list has no row data of its own beyond the
 * tags.
 */
public final class ConstantsActivity extends AbstractListFragment
{
    /**
     * These are the row tags used by EventLog. They must stay distinct, because bindItem and
     * onItemUpdated dispatch on them.
     */
    private static final int ACTIVITY_TYPE_CELL = 0;

    /**
     * Tags 1 to 13 are the settings rows. Their numeric order has no effect on layout, which
     * follows the order of the addKey calls in onContentReady.
     */
    private static final int SETTING_MIN_GPS_STATUS_FOR_START_CELL = 1;
    private static final int SETTING_MIN_COORD_MOVE_CELL = 2;
    private static final int SETTING_MIN_ALTITUDE_MOVE_CELL = 3;
    private static final int SETTING_COORD_MAX_B_TO_AC_DISTANCE_CELL = 4;
    private static final int SETTING_MIN_H_BARS_FOR_OUTLIERS_CELL = 5;
    private static final int SETTING_MIN_OUTLIER_DISTANCE_CELL = 6;
    private static final int SETTING_BIKE_SPEED_STOPPED_THRESHOLD_CELL = 7;
    private static final int SETTING_TARGET_NAG_TIME_CELL = 8;
    private static final int SETTING_TARGET_LOCATION_OUTER_DISTANCE_CELL = 9;
    private static final int SETTING_TARGET_LOCATION_INNER_DISTANCE_CELL = 10;
    private static final int SETTING_MAX_SENSOR_AGE_CELL = 11;
    private static final int SETTING_MAX_WHEEL_RPM_CELL = 12;
    private static final int SETTING_SENSORS_INTERVAL_CELL = 13;
    private static final int RESET_CELL = 14;

    /**
     * Null until onContentReady builds it and again after onDestroy, so every callback that calls
     * findIdByPair or another lookup on it depends on running between those two points.
     */
    private EventLog table;

    /**
     * This is the launch descriptor that ties this screen to MeterBaseActivity's launching.
     */
    final static class Descriptor extends MeterBaseActivity.ActivityIntentExtras
    {
        /**
         * Package-private, so only code in this package can build a launch descriptor for this
         * screen.
         */
        Descriptor()
        {
            super(ConstantsActivity.class);
        }
    }

    /**
     * Restores the constants to fixed defaults, each as a pair of steps: set the AppUtils field,
     * then bind that same field into an UPDATE on row key 1, so memory and database end up equal.
     * Each statement is stepped once and closed before the next one is opened. It is static and
     * touches no view, so the caller must reload the list afterwards, as the reset confirmation
     * does.
     */
    static void saveDefaults()
    {
        // The assignment must come before the UPDATE because bindDouble reads the field; swapping
        // them would write the previous value to the database.
        AppUtils.minGPSStatusForStart = 3.0;

        SqlStatement statement =
            new SqlStatement("UPDATE meter SET minGPSStatusForStart=? WHERE key = 1");
        statement.bindDouble(AppUtils.minGPSStatusForStart);
        statement.step();
        statement.close();

        AppUtils.minCoordMove = 1.0;

        statement =
            new SqlStatement("UPDATE meter SET minCoordMove=? WHERE key = 1");
        statement.bindDouble(AppUtils.minCoordMove);
        statement.step();
        statement.close();

        AppUtils.minAltitudeMove = 10.0;

        statement =
            new SqlStatement("UPDATE meter SET minAltitudeMove=? WHERE key = 1");
        statement.bindDouble(AppUtils.minAltitudeMove);
        statement.step();
        statement.close();

        AppUtils.coordMaxBToACDistance = 1.5;

        statement =
            new SqlStatement("UPDATE meter SET coordMaxBToACDistance=? WHERE key = 1");
        statement.bindDouble(AppUtils.coordMaxBToACDistance);
        statement.step();
        statement.close();

        AppUtils.minHBarsForOutliers = 3.0;

        statement =
            new SqlStatement("UPDATE meter SET minHBarsForOutliers=? WHERE key = 1");
        statement.bindDouble(AppUtils.minHBarsForOutliers);
        statement.step();
        statement.close();

        AppUtils.minOutlierDistance = 40.0;

        statement =
            new SqlStatement("UPDATE meter SET minOutlierDistance=? WHERE key = 1");
        statement.bindDouble(AppUtils.minOutlierDistance);
        statement.step();
        statement.close();

        // The bike speed threshold gets no literal default here;
        // RevolutionStats.updateBikeSpeedThreshold is called in its place, between the outlier
        // distance and nag time defaults.
        RevolutionStats.updateBikeSpeedThreshold();

        AppUtils.targetNagTime = 60.0;

        statement =
            new SqlStatement("UPDATE meter SET targetNagTime=? WHERE key = 1");
        statement.bindDouble(AppUtils.targetNagTime);
        statement.step();
        statement.close();

        AppUtils.targetLocationOuterDistance = 50.0;

        statement =
            new SqlStatement("UPDATE meter SET targetLocationOuterDistance=? WHERE key = 1");
        statement.bindDouble(AppUtils.targetLocationOuterDistance);
        statement.step();
        statement.close();

        AppUtils.targetLocationInnerDistance = 10.0;

        statement =
            new SqlStatement("UPDATE meter SET targetLocationInnerDistance=? WHERE key = 1");
        statement.bindDouble(AppUtils.targetLocationInnerDistance);
        statement.step();
        statement.close();

        AppUtils.maxSensorAge = 5.0;

        statement =
            new SqlStatement("UPDATE meter SET maxSensorAge=? WHERE key = 1");
        statement.bindDouble(AppUtils.maxSensorAge);
        statement.step();
        statement.close();

        // The one int default and the one written to the settings table rather than meter, hence
        // bindInt. The editor for this row in onItemUpdated writes to the same table and column.
        AppUtils.maxWheelRPM = 1000;

        statement =
            new SqlStatement("UPDATE settings SET maxWheelRPM=? WHERE key = 1");
        statement.bindInt(AppUtils.maxWheelRPM);
        statement.step();
        statement.close();

        AppUtils.sensorsInterval = 2.0;

        statement =
            new SqlStatement("UPDATE meter SET sensorsInterval=? WHERE key = 1");
        statement.bindDouble(AppUtils.sensorsInterval);
        statement.step();
        statement.close();
    }

    /**
     * Reloads all rows each time the screen is marked started, so values changed elsewhere in the
     * meantime appear, since bindItem reads the live static fields rather than any copy.
     */
    @Override void markStarted()
    {
        super.markStarted();
        TableView.reloadData(getListView());
    }

    /**
     * Fills one row in two passes. When no cell is passed in, it builds one whose style depends on
     * the tag. Then, for any cell, it sets the texts from the current static values. A passed-in
     * cell skips the first pass, so only what the second pass sets is refreshed on it.
     */
    @Override TableCell bindItem(int section, int row, TableCell cell)
    {
        // The tag, not the position, picks every branch below. The row index is still needed for
        // activity type rows, where it indexes the activity type list.
        int tag = table.findIdByPair(section, row);

        if (cell == null)
        {
            switch (tag)
            {
                // Activity type rows keep the default style with a disclosure indicator, because
                // tapping one launches the activity type editor screen.
                case ACTIVITY_TYPE_CELL:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;

                // All thirteen settings rows share one look. Value1 puts the current value beside
                // the label as detail text, and the indicator marks that a tap opens an editor
                // dialog.
                case SETTING_MIN_GPS_STATUS_FOR_START_CELL:
                case SETTING_MIN_COORD_MOVE_CELL:
                case SETTING_MIN_ALTITUDE_MOVE_CELL:
                case SETTING_COORD_MAX_B_TO_AC_DISTANCE_CELL:
                case SETTING_MIN_H_BARS_FOR_OUTLIERS_CELL:
                case SETTING_MIN_OUTLIER_DISTANCE_CELL:
                case SETTING_BIKE_SPEED_STOPPED_THRESHOLD_CELL:
                case SETTING_TARGET_NAG_TIME_CELL:
                case SETTING_TARGET_LOCATION_OUTER_DISTANCE_CELL:
                case SETTING_TARGET_LOCATION_INNER_DISTANCE_CELL:
                case SETTING_MAX_SENSOR_AGE_CELL:
                case SETTING_MAX_WHEEL_RPM_CELL:
                case SETTING_SENSORS_INTERVAL_CELL:
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;

                // Among the defined tags only RESET_CELL reaches this branch. It gets no
                // accessory, since tapping it asks for confirmation instead of opening an editor.
                default:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
            }
        }

        // Runs for new and passed-in cells alike, so every value shown comes from the AppUtils
        // fields at the moment of binding.
        switch (tag)
        {
            case ACTIVITY_TYPE_CELL:
                // The row index equals the position in ActivityTypeInfo.getAll() because the first
                // section holds only activity type rows, added one per list entry in the same
                // order by onContentReady.
                cell.setText(((ActivityTypeInfo) ActivityTypeInfo.getAll().get(row)).localizeFormat("ActivityTypeNameFor%s"));
                break;

            case SETTING_MIN_GPS_STATUS_FOR_START_CELL:
                cell.setText(AppUtils.localize("ATVCMinGPSStatusForStart"));
                cell.setDetailText(AppUtils.formatDecimal(AppUtils.minGPSStatusForStart));
                break;

            case SETTING_MIN_COORD_MOVE_CELL:
                cell.setText(AppUtils.localize("ATVCMinCoordMove"));
                cell.setDetailText(AppUtils.formatDecimal(AppUtils.minCoordMove));
                break;

            case SETTING_MIN_ALTITUDE_MOVE_CELL:
                cell.setText(AppUtils.localize("ATVCMinAltitudeMove"));
                cell.setDetailText(AppUtils.formatDecimal(AppUtils.minAltitudeMove));
                break;

            case SETTING_COORD_MAX_B_TO_AC_DISTANCE_CELL:
                cell.setText(AppUtils.localize("ATVCCoordMaxBToACDistance"));
                cell.setDetailText(AppUtils.formatDecimal(AppUtils.coordMaxBToACDistance));
                break;

            case SETTING_MIN_H_BARS_FOR_OUTLIERS_CELL:
                cell.setText(AppUtils.localize("ATVCMinHBarsForOutliers"));
                cell.setDetailText(AppUtils.formatDecimal(AppUtils.minHBarsForOutliers));
                break;

            case SETTING_MIN_OUTLIER_DISTANCE_CELL:
                cell.setText(AppUtils.localize("ATVCMinOutlierDistance"));
                cell.setDetailText(AppUtils.formatDecimal(AppUtils.minOutlierDistance));
                break;

            case SETTING_BIKE_SPEED_STOPPED_THRESHOLD_CELL:
                // The label is a format string filled with the speed unit for the current distance
                // measure, and the detail is the threshold converted into that unit, so both
                // follow a change of unit setting on the next bind.
                cell.setText(AppUtils.format(AppUtils.localize("ATVCBikeSpeedStoppedThresholdFmt"), AppUtils.speedUnitLabel(AppUtils.distanceMeasure)));
                cell.setDetailText(AppUtils.formatSpeed(AppUtils.distanceMeasure, AppUtils.bikeSpeedStoppedThreshold, false));
                break;

            case SETTING_TARGET_NAG_TIME_CELL:
                cell.setText(AppUtils.localize("ATVCTargetNagTime"));
                // Durations are kept as doubles and shown through DurationFormat. The two duration
                // settings are edited with DurationPickerDialog rather than the numeric dialog.
                cell.setDetailText(TimeFormat.formatDuration(AppUtils.targetNagTime, false));
                break;

            case SETTING_TARGET_LOCATION_OUTER_DISTANCE_CELL:
                cell.setText(AppUtils.localize("ATVCTargetLocationOuterDistance"));
                // The two target distances, the wheel RPM and the sensors interval use
                // formatNumber instead of formatDecimal; their editors are all set with zero right
                // places.
                cell.setDetailText(AppUtils.formatNumber(AppUtils.targetLocationOuterDistance));
                break;

            case SETTING_TARGET_LOCATION_INNER_DISTANCE_CELL:
                cell.setText(AppUtils.localize("ATVCTargetLocationInnerDistance"));
                cell.setDetailText(AppUtils.formatNumber(AppUtils.targetLocationInnerDistance));
                break;

            case SETTING_MAX_SENSOR_AGE_CELL:
                cell.setText(AppUtils.localize("ATVCMaxSensorAge"));
                // The maximum sensor age is the second duration setting and is shown the same way
                // as the nag time.
                cell.setDetailText(TimeFormat.formatDuration(AppUtils.maxSensorAge, false));
                break;

            case SETTING_MAX_WHEEL_RPM_CELL:
                cell.setText(AppUtils.localize("ATVCMaxWheelRPM"));
                cell.setDetailText(AppUtils.formatNumber(AppUtils.maxWheelRPM));
                break;

            case SETTING_SENSORS_INTERVAL_CELL:
                cell.setText(AppUtils.localize("ATVCSensorsInterval"));
                cell.setDetailText(AppUtils.formatNumber(AppUtils.sensorsInterval));
                break;

            // The reset row shows only a label, with no detail value.
            case RESET_CELL:
                cell.setText(AppUtils.localize("ResetButtonRunViewLabel"));
                cell.setTextGravity(1);
                break;
        }

        return cell;
    }

    /**
     * Acts on the tapped row's tag. Activity type rows launch the editor screen, settings rows
     * open a dialog, and the reset row asks for confirmation. Every dialog's show returns at once
     * and the work happens later in its listener. The listeners capture section and row, which is
     * why both are final, so they can reload exactly the row that was tapped.
     */
    @Override void onItemUpdated(final int section, final int row, TableCell cell)
    {
        // Same tag lookup as in bindItem, so a row always opens the editor matching what it
        // displays.
        int tag = table.findIdByPair(section, row);
        switch (tag)
        {
            case ACTIVITY_TYPE_CELL:
                ActivityTypeEditActivity.ActivityTypeExtras extras =
                    new ActivityTypeEditActivity.ActivityTypeExtras();
                // The id comes from the same list index bindItem used for the name, so the editor
                // opens the type whose name this row shows.
                extras.putActivityTypeId(
                    ((ActivityTypeInfo) ActivityTypeInfo.getAll().get(row)).getType());
                extras.launch(getActivityContext());
                break;

            case SETTING_MIN_GPS_STATUS_FOR_START_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCMinGPSStatusForStart"));
                // One left and one right place, against the three left places most distance-like
                // settings get below.
                distanceDialog.setLeftPlaces(1);
                distanceDialog.setRightPlaces(1);
                // Each settings listener has the same shape: onShowing fills the dialog, and
                // onValueSet stores only when set is true.
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            // onShowing pushes the current value into the dialog as it appears, so
                            // the edit starts from what the row displays.
                            dialog.setValue2(AppUtils.minGPSStatusForStart);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            // set is false when the dialog closes without confirming. Nothing is
                            // written then, and the row is not reloaded.
                            if (set)
                            {
                                AppUtils.minGPSStatusForStart = dialog.getValue2();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET minGPSStatusForStart=? WHERE key = 1");
                                statement.bindDouble(AppUtils.minGPSStatusForStart);
                                statement.step();
                                statement.close();

                                // Reloading this one row is enough because no other row's text
                                // reads this field.
                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // Same pattern as the GPS status editor, with three left places.
            case SETTING_MIN_COORD_MOVE_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCMinCoordMove"));
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(1);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.minCoordMove);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.minCoordMove = dialog.getValue2();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET minCoordMove=? WHERE key = 1");
                                statement.bindDouble(AppUtils.minCoordMove);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // Unlike its neighbours, this editor does not assign the field or run the UPDATE
            // itself.
            case SETTING_MIN_ALTITUDE_MOVE_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCMinAltitudeMove"));
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(1);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.minAltitudeMove);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                // The value goes to SettingsAdvancedActivity.saveMinAltitudeMove,
                                // so the reload that follows shows whatever that call leaves in
                                // AppUtils.minAltitudeMove.
                                SettingsAdvancedActivity.saveMinAltitudeMove(dialog.getValue2());
                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            case SETTING_COORD_MAX_B_TO_AC_DISTANCE_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCCoordMaxBToACDistance"));
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(1);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.coordMaxBToACDistance);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.coordMaxBToACDistance = dialog.getValue2();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET coordMaxBToACDistance=? WHERE key = 1");
                                statement.bindDouble(AppUtils.coordMaxBToACDistance);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // One left and one right place, like the GPS status editor.
            case SETTING_MIN_H_BARS_FOR_OUTLIERS_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCMinHBarsForOutliers"));
                distanceDialog.setLeftPlaces(1);
                distanceDialog.setRightPlaces(1);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.minHBarsForOutliers);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.minHBarsForOutliers = dialog.getValue2();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET minHBarsForOutliers=? WHERE key = 1");
                                statement.bindDouble(AppUtils.minHBarsForOutliers);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            case SETTING_MIN_OUTLIER_DISTANCE_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCMinOutlierDistance"));
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(1);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.minOutlierDistance);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.minOutlierDistance = dialog.getValue2();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET minOutlierDistance=? WHERE key = 1");
                                statement.bindDouble(AppUtils.minOutlierDistance);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // The threshold is kept in one internal unit but edited in the user's unit: onShowing
            // converts it out, and onValueSet converts the entry back. Two right places allow
            // finer entry than the other settings.
            case SETTING_BIKE_SPEED_STOPPED_THRESHOLD_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATEVCBikeSpeedStoppedThreshold"));
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(2);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            // Converts the stored threshold into the current distance measure's
                            // unit before showing it.
                            dialog.setValue2(AppUtils.convertSpeed(AppUtils.distanceMeasure, AppUtils.bikeSpeedStoppedThreshold));
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                // Divides by the result of convertSpeed for 1.0 to undo the
                                // conversion, which assumes convertSpeed is a plain
                                // multiplication. For example, with a factor of 3.6 an entry of
                                // 7.2 is stored as 2.0, and onShowing turns it back into 7.2.
                                AppUtils.bikeSpeedStoppedThreshold =
                                    dialog.getValue2() / AppUtils.convertSpeed(AppUtils.distanceMeasure, 1.0);

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET bikeSpeedStoppedThreshold=? WHERE key = 1");
                                statement.bindDouble(AppUtils.bikeSpeedStoppedThreshold);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // The nag time is a duration, so it uses the duration picker; the double from
            // getDuration goes straight into the field and the meter table.
            case SETTING_TARGET_NAG_TIME_CELL:
            {
                DurationPickerDialog durationDialog = new DurationPickerDialog(getActivityContext());
                durationDialog.setTitle(AppUtils.localize("ATVCTargetNagTime"));
                durationDialog.setListener(
                    new DurationPickerDialog.DurationListener()
                    {
                        @Override void onShowing(DurationPickerDialog dialog)
                        {
                            dialog.setDuration(AppUtils.targetNagTime);
                        }

                        @Override void onValueSet(DurationPickerDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                // No range check here: any duration the picker returns is stored.
                                AppUtils.targetNagTime = dialog.getDuration();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET targetNagTime =? WHERE key = 1");
                                statement.bindDouble(AppUtils.targetNagTime);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                durationDialog.show();
                break;
            }

            // Zero right places, matching the formatNumber display of this row in bindItem.
            case SETTING_TARGET_LOCATION_OUTER_DISTANCE_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATEVCTargetLocationOuterDistance"));
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(0);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.targetLocationOuterDistance);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.targetLocationOuterDistance = dialog.getValue2();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET targetLocationOuterDistance=? WHERE key = 1");
                                statement.bindDouble(AppUtils.targetLocationOuterDistance);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // Same as the outer distance editor, writing the inner distance field and column.
            case SETTING_TARGET_LOCATION_INNER_DISTANCE_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATEVCTargetLocationInnerDistance"));
                distanceDialog.setLeftPlaces(3);
                distanceDialog.setRightPlaces(0);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.targetLocationInnerDistance);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.targetLocationInnerDistance = dialog.getValue2();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET targetLocationInnerDistance=? WHERE key = 1");
                                statement.bindDouble(AppUtils.targetLocationInnerDistance);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // Second duration setting, same flow as the nag time editor.
            case SETTING_MAX_SENSOR_AGE_CELL:
            {
                DurationPickerDialog durationDialog = new DurationPickerDialog(getActivityContext());
                durationDialog.setTitle(AppUtils.localize("ATVCMaxSensorAge"));
                durationDialog.setListener(
                    new DurationPickerDialog.DurationListener()
                    {
                        @Override void onShowing(DurationPickerDialog dialog)
                        {
                            dialog.setDuration(AppUtils.maxSensorAge);
                        }

                        @Override void onValueSet(DurationPickerDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.maxSensorAge = dialog.getDuration();

                                SqlStatement statement =
                                    new SqlStatement("UPDATE meter SET maxSensorAge =? WHERE key = 1");
                                statement.bindDouble(AppUtils.maxSensorAge);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                durationDialog.show();
                break;
            }

            // Wheel RPM is the integer setting, so it uses setIntValue, getIntValue and bindInt,
            // with four left places.
            case SETTING_MAX_WHEEL_RPM_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCMaxWheelRPM"));
                distanceDialog.setLeftPlaces(4);
                distanceDialog.setRightPlaces(0);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setIntValue(AppUtils.maxWheelRPM);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                AppUtils.maxWheelRPM = dialog.getIntValue();

                                // Writes to the settings table, the same table saveDefaults uses
                                // for this column; every other editor here writes to meter.
                                SqlStatement statement =
                                    new SqlStatement("UPDATE settings SET maxWheelRPM=? WHERE key = 1");
                                statement.bindInt(AppUtils.maxWheelRPM);
                                statement.step();
                                statement.close();

                                TableView.reloadRow(getListView(), section, row);
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // One left place and no right places, and the only editor that checks its input before
            // storing it.
            case SETTING_SENSORS_INTERVAL_CELL:
            {
                DistanceInputDialog distanceDialog = new DistanceInputDialog(getActivityContext());
                distanceDialog.setTitle(AppUtils.localize("ATVCSensorsInterval"));
                distanceDialog.setLeftPlaces(1);
                distanceDialog.setRightPlaces(0);
                distanceDialog.setListener(
                    new DistanceInputDialog.ValueListener()
                    {
                        @Override void onShowing(DistanceInputDialog dialog)
                        {
                            dialog.setValue2(AppUtils.sensorsInterval);
                        }

                        @Override void onValueSet(final DistanceInputDialog dialog, boolean set)
                        {
                            if (set)
                            {
                                double sensorsInterval = dialog.getValue2();
                                // A zero or negative entry is dropped silently: the field, the
                                // database and the row all keep the old value. For example, after
                                // a reset an entry of 0 leaves 2.0 in place and shown.
                                if (sensorsInterval > 0.0)
                                {
                                    AppUtils.sensorsInterval = sensorsInterval;

                                    SqlStatement statement =
                                        new SqlStatement("UPDATE meter SET sensorsInterval=? WHERE key = 1");
                                    statement.bindDouble(AppUtils.sensorsInterval);
                                    statement.step();
                                    statement.close();

                                    TableView.reloadRow(getListView(), section, row);
                                }
                            }
                        }
                    });
                distanceDialog.show();
                break;
            }

            // Reset asks first. Only the positive answer has a handler, so choosing No just closes
            // the dialog.
            case RESET_CELL:
                AppAlertDialog alertDialog = new AppAlertDialog(getActivityContext());
                alertDialog.setTitle(AppUtils.localize("ResetButtonRunViewLabel"));
                alertDialog.setMessage(AppUtils.localize("AreYouSureTitle"));
                alertDialog.setNegativeLabel(AppUtils.localize("No"));
                alertDialog.setPositiveLabel(AppUtils.localize("Yes"));
                alertDialog.setListener(new AppAlertDialog.AlertDialogListener()
                {
                    @Override void onPositive()
                    {
                        // Activity types are deleted and loaded again before the constants are
                        // restored, and the full reload comes last so every row redraws from the
                        // restored state.
                        ActivityTypeInfo.deleteAll();
                        ActivityTypeInfo.loadAll();
                        // Restores the constants in memory and in the database; saveDefaults
                        // reloads no view itself.
                        saveDefaults();
                        TableView.reloadData(getListView());
                    }
                });
                alertDialog.show();
                break;
        }
    }

    /**
     * Total number of rows across all sections, as the EventLog reports it.
     */
    @Override int getItemCount()
    {
        return table.sizeHint();
    }

    /**
     * Returns the number of rows in the given section, not a view type.
     */
    @Override int getItemType(int section)
    {
        return table.countInMarker(section);
    }

    /**
     * Number of sections, three as built in onContentReady.
     */
    @Override int getSpanCount()
    {
        return table.markerCount();
    }

    /**
     * Returns the row tag at a position, the same lookup bindItem and onItemUpdated start with.
     */
    @Override int getPosition(int section, int position)
    {
        return table.findIdByPair(section, position);
    }

    /**
     * The header is the value given to startValueMarker; the cast expects a String, which
     * onContentReady supplies for both titled sections.
     */
    @Override String getItemSubtitle(int section)
    {
        return (String) table.markerValue(section);
    }

    @Override protected void onDestroy()
    {
        // Releases the EventLog before the base teardown, so any callback running after this point
        // would find table null.
        table = null;
        super.onDestroy();
    }

    /**
     * Builds the row model once the content is ready: three sections in order (activity types,
     * constants, reset), with each addKey appending a row that carries the given tag.
     */
    @Override void onContentReady()
    {
        super.onContentReady();

        // Grouped style draws each EventLog section as its own block under its header.
        getListView().setStyle(TableView.TableStyle.Grouped);

        table = EventLog.create();
        // A value marker opens a section whose value becomes the header text that getItemSubtitle
        // returns.
        table.startValueMarker(AppUtils.localize("ATVCTitle"));

        // One row per activity type known at this moment. The index of each row later selects the
        // matching list entry in bindItem and onItemUpdated.
        int count = ActivityTypeInfo.getAll().size();
        for (int i = 0; i < count; i++)
            table.addKey(ACTIVITY_TYPE_CELL);

        // The order of the following addKey calls is the order in which the settings appear on
        // screen.
        table.startValueMarker(AppUtils.localize("ATVCConstants"));
        table.addKey(SETTING_MIN_GPS_STATUS_FOR_START_CELL);
        table.addKey(SETTING_MIN_COORD_MOVE_CELL);
        table.addKey(SETTING_MIN_ALTITUDE_MOVE_CELL);
        table.addKey(SETTING_COORD_MAX_B_TO_AC_DISTANCE_CELL);
        table.addKey(SETTING_MIN_H_BARS_FOR_OUTLIERS_CELL);
        table.addKey(SETTING_MIN_OUTLIER_DISTANCE_CELL);
        table.addKey(SETTING_BIKE_SPEED_STOPPED_THRESHOLD_CELL);
        table.addKey(SETTING_TARGET_NAG_TIME_CELL);
        table.addKey(SETTING_TARGET_LOCATION_OUTER_DISTANCE_CELL);
        table.addKey(SETTING_TARGET_LOCATION_INNER_DISTANCE_CELL);
        table.addKey(SETTING_MAX_SENSOR_AGE_CELL);
        table.addKey(SETTING_MAX_WHEEL_RPM_CELL);
        table.addKey(SETTING_SENSORS_INTERVAL_CELL);

        // The reset row sits alone in a section opened with startMarker rather than
        // startValueMarker, so no header value is given for it.
        table.startMarker();
        table.addKey(RESET_CELL);

        // The screen title reuses the constants section's header string.
        setTitle(AppUtils.localize("ATVCConstants"));
    }
}
