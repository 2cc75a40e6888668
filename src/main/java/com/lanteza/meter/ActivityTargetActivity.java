/*
 * Lists the interval target types that apply to one stored activity in a grouped table, shows each
 * type's current min/max target as detail text, and opens the target editor for a tapped row.
 * onBeforeCreate loads the activity by the id in the intent and fills an EventLog with one entry
 * per applicable SensorType, labelled by IntervalTypes. Section and row positions are turned back
 * into sensor types through that log. markStarted reloads the table, so values changed in the
 * editor show when this screen becomes visible again.
 */
package com.lanteza.meter;

import android.content.Intent;

/**
 * Manages interval activity targets.
 */
public final class ActivityTargetActivity extends AbstractListFragment {
    /**
     * Loaded once in onBeforeCreate; every cell reads its target values from this object, and it
     * supplies the id passed to the editor.
     */
    private Activity2 activityData;
    /**
     * Maps each table section and row to a sensor type value and its label, so bindItem and
     * onItemUpdated resolve rows the same way.
     */
    private EventLog targetData;

    @Override
    int getItemType(int spanIndex) {
        // The number of rows in a span is the count of entries under that marker in targetData.
        return targetData.countInMarker(spanIndex);
    }

    @Override
    int getSpanCount() {
        return targetData.markerCount();
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        ActivityTargetIntentBuilder intentBuilder = new ActivityTargetIntentBuilder(getIntent());

        // A missing activityID extra comes through as 0.
        activityData = Activity2.getById(intentBuilder.getActivityID());
        targetData = EventLog.create();

        // Entries are added in the order sortedIntervalTypes returns them. A type not handled by
        // the switch keeps hasFeature false and gets no row. Speed and Pace test isSpeedBased and
        // its negation, so at most one of the two is listed.
        for (SensorType sensorType : IntervalTypes.sortedIntervalTypes()) {
            boolean hasFeature = false;

            switch (sensorType) {
                case CycleCadence:
                    hasFeature = activityData.typeHasWorkout();
                    break;
                case HeartRate:
                    hasFeature = activityData.typeHasCoolDown();
                    break;
                case Speed:
                    hasFeature = activityData.isSpeedBased();
                    break;
                case Pace:
                    hasFeature = !activityData.isSpeedBased();
                    break;
                case Power:
                    hasFeature = activityData.typeHasSpeed();
                    break;
                case StepCadence:
                    hasFeature = activityData.typeHasStride();
                    break;
            }

            if (hasFeature) {
                // The entry stores the type's numeric value, which bindItem and onItemUpdated turn
                // back into a SensorType with fromValue.
                targetData.addEntry(
                        sensorType.getValue(),
                        IntervalTypes.intervalTypeLabel(sensorType)
                );
            }

            setTitle(AppUtils.localize("IntervalTargets"));
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);
    }

    @Override
    int getItemCount() {
        return 1;
    }

    @Override
    int getPosition(int section, int row) {
        return 0;
    }

    @Override
    TableCell bindItem(int section, int row, TableCell tableCell) {
        // The tapped or bound position is resolved back to the sensor type whose entry
        // onBeforeCreate stored there.
        SensorType sensorType = SensorType.fromValue(
            targetData.findIdByPair(
                section,
                row
            )
        );

        // A recycled cell keeps its Value1 style, so the style is set only when a new cell is
        // created.
        if (tableCell == null) {
            tableCell = new TableCell(getActivityContext());
            tableCell.setStyle(TableCell.CellStyle.Value1);
        }

        tableCell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        // The label text and the detail text are set on every bind, because a recycled cell may
        // still show another row's values.
        tableCell.setText(targetData.textAt(section, row));

        switch(sensorType) {
            case HeartRate:
                // The row shows "none" only when both bounds are zero or below. A range with just
                // one bound set, such as min 0 and max 170, still goes to the formatter.
                if (
                        activityData.getHeartRateMinTarget() <= 0 &&
                        activityData.getHeartRateMaxTarget() <= 0
                ) {
                    tableCell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    tableCell.setDetailText(
                        AppUtils.formatHeartRateRange(
                                activityData.getHeartRateMinTarget(),
                                activityData.getHeartRateMaxTarget(),
                                true
                        )
                    );
                }
                break;
            case Pace:
                if (
                        activityData.getPaceMinTarget() <= 0 &&
                        activityData.getPaceMaxTarget() <= 0
                ) {
                    tableCell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    // For pace, the max target is passed before the min target, while the other
                    // range formatters receive the min first. The activity's distance unit is also
                    // supplied.
                    tableCell.setDetailText(
                            AppUtils.formatPaceRange(
                                    activityData.getDistanceUnit(),
                                    activityData.getPaceMaxTarget(),
                                    activityData.getPaceMinTarget(),
                                    true
                            )
                    );
                }
                break;
            case Power:
                if (
                        activityData.getPowerMinTarget() <= 0 &&
                        activityData.getPowerMaxTarget() <= 0
                ) {
                    tableCell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    tableCell.setDetailText(
                            AppUtils.formatPowerRange(
                                    activityData.getPowerMinTarget(),
                                    activityData.getPowerMaxTarget(),
                                    true
                            )
                    );
                }
                break;
            case Speed:
                if (
                        activityData.getSpeedMinTarget() <= 0 &&
                        activityData.getSpeedMaxTarget() <= 0
                ) {
                    tableCell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    // Speed, like pace, is formatted in the activity's distance unit; the other
                    // types take no unit.
                    tableCell.setDetailText(
                            AppUtils.formatSpeedRange(
                                    activityData.getDistanceUnit(),
                                    activityData.getSpeedMinTarget(),
                                    activityData.getSpeedMaxTarget(),
                                    true
                            )
                    );
                }
                break;
            case CycleCadence:
                if (
                        activityData.getCrankCadenceMinTarget() <= 0 &&
                        activityData.getCrankCadenceMaxTarget() <= 0
                ) {
                    tableCell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    tableCell.setDetailText(
                            AppUtils.formatCadenceRange(
                                    activityData.getCrankCadenceMinTarget(),
                                    activityData.getCrankCadenceMaxTarget(),
                                    true
                            )
                    );
                }
                break;
            case StepCadence:
                if (
                        activityData.getStrideCadenceMinTarget() <= 0 &&
                        activityData.getStrideCadenceMaxTarget() <= 0
                ) {
                    tableCell.setDetailText(AppUtils.localize("IntervalNone"));
                } else {
                    tableCell.setDetailText(
                            AppUtils.formatStepCadenceRange(
                                    activityData.getStrideCadenceMinTarget(),
                                    activityData.getStrideCadenceMaxTarget(),
                                    true
                            )
                    );
                }
                break;
        }

        return tableCell;
    }

    @Override
    void onItemUpdated(int section, int row, TableCell tableCell) {
        // Each tap opens the editor modally for the row's sensor type and this activity. When it
        // returns, markStarted reloads the table.
        SensorType sensorType = SensorType.fromValue(
            targetData.findIdByPair(
                section,
                row
            )
        );

        TargetActivity.TargetIntent intentBuilder = new TargetActivity.TargetIntent();
        intentBuilder.putTargetType(sensorType);
        intentBuilder.putActivityId(activityData.getActivityId());
        intentBuilder.setModal(true);
        intentBuilder.launch(this);
    }

    @Override
    void markStarted() {
        super.markStarted();

        // Rebinding every row on each start makes the detail text reflect targets that were edited
        // in the launched editor.
        TableView.reloadData(getListView());
    }

    static final class ActivityTargetIntentBuilder extends ActivityIntentExtras {
        ActivityTargetIntentBuilder() {
            super(ActivityTargetActivity.class);
        }

        ActivityTargetIntentBuilder(Intent intent) {
            super(intent);
        }

        /**
         * Returns 0 when the extra was never set.
         */
        int getActivityID() {
            return getIntent2().getIntExtra(
                prefixedKey("activityID"),
                0
            );
        }

        void setActivityID(int activityID) {
            getIntent2().putExtra(
                prefixedKey("activityID"),
                activityID
            );
        }
    }
}
