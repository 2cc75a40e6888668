/*
 * Shows one bike's settings as a grouped table of four rows (name, initial distance, date, wheel
 * size) and edits each row through a dialog. onContentReady loads the bike named by the intent's
 * id and builds the EventLog that maps each (section, row) pair to a fixed row id. bindItem,
 * onItemUpdated and getPosition all work from those same ids. Each editor writes to the bike,
 * saves it and reloads only the tapped row, while markStarted reloads the whole table.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class BikeActivity extends AbstractListFragment
{
    /**
     * Intent extras carrying the id of the bike to show; the key goes through prefixedKey both
     * when read and when written.
     */
    final static class BikeIdExtras extends MeterBaseActivity.ActivityIntentExtras
    {
        BikeIdExtras(Intent intent)
        {
            super(intent);
        }

        BikeIdExtras()
        {
            super(BikeActivity.class);
        }

        /**
         * Returns -2 when the intent has no bike id extra.
         */
        int getBikeId() { return getIntent2().getIntExtra(prefixedKey("bikeID"), -2); }

        void setBikeId(int value) { getIntent2().putExtra(prefixedKey("bikeID"), value); }
    }
    
    private BikeStore bike;
    private EventLog items;

    //region Event handling
    @Override
    void markStopped()
    {
        super.markStopped();
        
        // Queues a BikeStore.showWheelSizeWarning call through addActivityRun; the warning gets
        // whichever MeterBaseActivity runs the action, not this fragment.
        MeterBaseActivity.addActivityRun(new MeterBaseActivity.ActivityRunAction()
        {
            @Override
            void run(MeterBaseActivity activity)
            {
                BikeStore.showWheelSizeWarning(activity);
            }
        });
    }

    @Override
    void markStarted()
    {
        super.markStarted();
        
        // Reloads every row, so changes made to the bike on other screens show on return.
        TableView.reloadData(getListView());
    }
    //endregion

    //region Methods
    @Override
    TableCell bindItem(
        final int section,
        final int row,
        TableCell cell)
    {
        // Row id registered in onContentReady: 0 is the name, 1 the initial distance, 2 the date
        // and 3 the wheel size.
        int which = items.findIdByPair(section, row);

        // A recycled cell already has its style, selection and accessory, so only a new cell is
        // set up.
        if (cell == null)
        {
            cell = new TableCell(getActivityContext());
            cell.setStyle(TableCell.CellStyle.Value1);
            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        }
        cell.setText(items.textAt(section, row));

        switch (which)
        {
            case 0:
                cell.setDetailText(bike.getName());
                break;

            case 1:

                // The stored distance is converted into the user's distance measure before
                // formatting, and that measure's unit label is appended.
                cell.setDetailText(AppUtils.format(
                    "%s %s",
                    AppUtils.formatNumber(AppUtils.convertDistance(AppUtils.distanceMeasure, bike.getInitialDistance())),
                    AppUtils.distanceUnitLabel(AppUtils.distanceMeasure)));
                break;

            case 2:
                // A bike with no date shows the localized "none" text instead.
                String text = bike.getDateText();
                cell.setDetailText(text == null
                    ? AppUtils.localize("StatsItemNone")
                    : text);
                break;

            case 3:
                // Row 3 has no text in the EventLog, so its label is set here: circumference for a
                // metric wheel size, diameter otherwise.
                cell.setText(AppUtils.localize(
                    bike.getWheelSizeValue().isMetric()
                        ? "WheelCircumference"
                        : "WheelDiameter"));
                cell.setDetailText(bike.getWheelSizeValue().format());
                break;
        }

        return cell;
    }

    @Override
    void onItemUpdated(
        final int section,
        final int row,
        TableCell cell)
    {
        // Uses the same id mapping as bindItem; section and row are final because each dialog
        // callback reloads that row after saving.
        int which = items.findIdByPair(section, row);

        switch (which)
        {
            case 0:

                final TextEditDialog food = new TextEditDialog(getActivityContext(), InputType.Title);
                food.setTitle(AppUtils.localize("PlanName"));

                food.setListener(new TextEditDialog.EditCallback()
                {
                    @Override
                    boolean canSave(String value)
                    {
                        return true;
                    }

                    @Override
                    String getValue()
                    {
                        return bike.getName();
                    }

                    @Override
                    void save(String value, boolean accepted)
                    {
                        // Cancelling leaves the name untouched; canSave accepts any string,
                        // including an empty one.
                        if (!accepted) return;

                        bike.setName(value);
                        bike.saveBike();

                        TableView.reloadRow(getListView(), section, row);
                    }
                });

                food.show();
                break;

            case 1:

                final DistanceInputDialog dialog = new DistanceInputDialog(getActivityContext());
                dialog.setTitle(AppUtils.localize("SettingsInitialDistance"));
                dialog.setLeftPlaces(5);
                dialog.setRightPlaces(0);

                dialog.setListener(new DistanceInputDialog.ValueListener()
                {
                    @Override
                    void onShowing(DistanceInputDialog sender)
                    {
                        // The dialog edits the distance in the user's measure, not in the stored
                        // unit.
                        sender.setValue2(AppUtils.convertDistance(AppUtils.distanceMeasure, bike.getInitialDistance()));
                    }

                    @Override
                    void onValueSet(DistanceInputDialog sender, boolean accepted)
                    {
                        if (!accepted) return;

                        // Converts back to the stored unit by dividing by the factor for 1.0; for
                        // example, if converting 1.0 gives 0.5, an entered 20 is saved as 40.
                        bike.setInitialDistance(sender.getValue2()/AppUtils.convertDistance(AppUtils.distanceMeasure, 1.0));
                        bike.saveBike();

                        TableView.reloadRow(getListView(), section, row);
                    }
                });

                dialog.show();
                break;

            case 2:

                final DateTimePickerDialog calendar = new DateTimePickerDialog(getActivityContext());

                calendar.setTitle(AppUtils.localize("PlanDate"));
                calendar.setDateOnly(true);

                calendar.setCallback(new DateTimePickerDialog.DateTimeCallback()
                {
                    @Override
                    void onBeforeShow(DateTimePickerDialog sender)
                    {
                        TimePoint date;

                        date = bike.getDate();
                        // With no date set, the picker opens on the current time.
                        if (date == null) date = TimePoint.now();

                        sender.setDateTime(date);
                    }

                    @Override
                    void onClosed(DateTimePickerDialog sender, boolean accepted)
                    {
                        // A cancel is ignored only when the bike already has a date; for a bike
                        // without one, closing the picker stores its shown value either way.
                        if (bike.getDate() != null && !accepted) return;

                        bike.setDate(sender.getDateTime());
                        bike.saveBike();

                        TableView.reloadRow(getListView(), section, row);
                    }
                });

                calendar.show();
                break;

            case 3:

                WheelSizeSettingsDialog wheel = new WheelSizeSettingsDialog(getActivityContext());
                wheel.setConfig(bike.getWheelSizeValue());

                wheel.setListener(new WheelSizeSettingsDialog.WheelSizeListener()
                {
                    @Override
                    void onResult(WheelSize wheelSize)
                    {
                        // An unchanged wheel size saves nothing and sends no notification.
                        if (!wheelSize.isDirty()) return;

                        bike.setWheelSize(wheelSize);
                        bike.saveBike();

                        // Sent only after the bike is saved, so anything reacting to it reads the
                        // new size.
                        BikeStore.notifyWheelSizeChanged();

                        TableView.reloadRow(getListView(), section, row);
                    }
                });

                wheel.show();
                break;
        }
    }

    @Override
    int getItemCount()
    {
        // The list's counts and positions are all answered from the EventLog built in
        // onContentReady.
        return items.sizeHint();
    }

    @Override
    int getItemType(int section)
    {
        return items.countInMarker(section);
    }

    @Override
    int getSpanCount()
    {
        return items.markerCount();
    }

    @Override
    int getPosition(int section, int row)
    {
        return items.findIdByPair(section, row);
    }
    //endregion

    //region Lifecycle
    @Override
    void onContentReady()
    {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);

        // Obtain the bike
        BikeIdExtras extras = new BikeIdExtras(getIntent());
        // If the extra is missing, the lookup is made with -2.
        bike = BikeStore.getBikeById(extras.getBikeId());

        // Build the row list
        items = EventLog.create();
        // All four rows follow a single startMarker call, so they share one marker.
        items.startMarker();
        items.addEntry(0, AppUtils.localize("PlanName"));
        items.addEntry(1, AppUtils.localize("SettingsInitialDistance"));
        items.addEntry(2, AppUtils.localize("PlanDate"));
        // Id 3 gets no text because its label depends on the wheel size and is set in bindItem.
        items.addKey(3);

        // Set the title
        setTitle(AppUtils.localize("BikeSng"));
    }
    //endregion
}
