/*
 * Lets the user choose which stopwatch status icons are connected and in what order they appear.
 * loadStatusItems builds settingsList from StopwatchStatusIcons.getAllIcons: a first section of
 * the icons enabled by default, keyed by sensor type code, then a second section holding one reset
 * row with id 1000. Each icon row has a checkbox for its connected flag and a long-press menu that
 * moves it up or down among the shown icons. A move saves the icons and a confirmed reset calls
 * StopwatchStatusIcons.reset, and both then rebuild settingsList and reload the list.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

/**
 * Setup for status bar in stopwatch
 */
public final class StopwatchStatusSettingsActivity
    extends AbstractListFragment
{
  /**
   * Row table rebuilt by loadStatusItems; icon rows carry their SensorBase as value and the reset
   * row, id 1000, carries a localized label.
   */
  private EventLog settingsList;

  private void loadStatusItems()
  {
    final ArrayList<SensorBase> sensors;

    sensors = StopwatchStatusIcons.getAllIcons();

    // Build the status options
    settingsList = EventLog.create();
    settingsList.startKeyedMarker(0);
    // Icons that are not enabled by default are left out, so move up and move down look up each
    // icon's own position in the full list rather than using the row number.
    for (SensorBase s : sensors)
      if (s.isEnabledByDefault()) {
        settingsList.addEntry(s.getSensorType().getCode(), s);
      }
    settingsList.startMarker();
    settingsList.addEntry(1000, AppUtils.localize("FacebookResetAutoPostSettings"));
  }

  /**
   * Walks from the given index by step (-1 or 1) and returns the first index whose icon is enabled
   * by default, or -1 once it passes either end. For [a,h,b] with h hidden, starting at 1 with
   * step 1 gives 2.
   */
  private static int findEnabledIndex(ArrayList<SensorBase> list, int from, int step)
  {
    for (int i = from; (i >= 0) && (i < list.size()); i += step)
      if (list.get(i).isEnabledByDefault())
        return i;
    return -1;
  }

  // OVERRIDE METHODS

  @Override
  void markStarted()
  {
    super.markStarted();
    loadStatusItems();
    TableView.reloadData(getListView());
  }

  @Override
  TableCell bindItem(final int section, final int row, TableCell cell)
  {
    final int rowId = settingsList.findIdByPair(section, row);
    if (cell == null)
    {
      // Id 1000 is the reset row; every other id is an icon row.
      if (rowId != 1000)
      {
        cell = new TableCell(getActivityContext());
        // Icon rows are not selectable; they are used through the long press and the checkbox
        // instead.
        cell.setSelectionStyle(TableCell.SelectionStyle.None);
        cell.setAccessoryType(TableCell.AccessoryType.None);
      }
      else
      {
        cell = new ContainerCell(getActivityContext());
        cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
        cell.setAccessoryType(TableCell.AccessoryType.None);
      }
    }

    if (rowId != 1000)
    {
      // The value is the SensorBase stored for this row by loadStatusItems.
      final SensorBase sensor = (SensorBase) settingsList.valueAtPair(section, row);
      if (sensor != null)
      {
        cell.setText(sensor.getDescription());

        // Update the icon
        final Drawable drawable = AppUtils.getIconDrawable(sensor.getName());
        if (drawable != null)
        {
          cell.setImage(drawable);
          cell.setImageColorFilter(Colors.gray60p);
        }

        // Long press offers moving the icon up or down in the order
        final TableCell rowCell = cell;
        cell.setTextOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v)
          {
            final ArrayList<SensorBase> list = StopwatchStatusIcons.getAllIcons();
            final int length = list.size();
            final int index = list.indexOf(sensor);
            // prev and next are the nearest shown icons on either side, and -1 means there is
            // none, which leaves that menu item out.
            final int prev = findEnabledIndex(list, index - 1, -1);
            final int next = findEnabledIndex(list, index + 1, 1);
            final PopupMenuHelper popup =
                new PopupMenuHelper(getActivityContext(), rowCell);
            if ((length > 1) && (prev >= 0))
              popup.addItem(0, AppUtils.localize("MoveUp"));
            if ((length > 1) && (next >= 0))
              popup.addItem(1, AppUtils.localize("MoveDown"));
            popup.addOption(2, AppUtils.localize("Cancel"));
            popup.setListener(new PopupMenuHelper.ItemSelectionListener() {
              @Override
              void onItemSelected(PopupMenuHelper helper, int selectedItem)
              {
                if (selectedItem == 0)
                {
                  // Moves the icon by removing it and putting it back just before the previous
                  // shown icon. For example, with every icon shown, [a,b,c] at c becomes [a,c,b].
                  list.remove(index);
                  list.add(prev, sensor);
                }
                else if (selectedItem == 1)
                {
                  list.remove(index);
                  // Removing the icon first shifts later items left, so inserting at the old next
                  // index places it just after that icon: [a,b,c] at a becomes [b,a,c].
                  list.add(next, sensor);
                }
                // Cancel (2) changes nothing. A move is saved and the rows are rebuilt so the list
                // shows the new order.
                if ((selectedItem == 0) || (selectedItem == 1)) {
                  StopwatchStatusIcons.saveIconsToDatabase();
                  loadStatusItems();
                  TableView.reloadData(getListView());
                }
              }
            });
            popup.show();
            return true;
          }
        });

        cell.createAccessory(sensor.isConnected(),
            new ToggleCheckBox.CheckedChangeListener() {
              @Override
              boolean onCheckedChange(ToggleCheckBox cbx, boolean checked)
              {
                // A toggle is saved at once but does not rebuild the rows.
                sensor.setConnected(checked);
                StopwatchStatusIcons.saveIconsToDatabase();
                return true;
              }
            });
      }
    }
    else
    {
      cell.setText(settingsList.textAt(section, row));
      cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
    }

    return cell;
  }

  @Override
  void onItemUpdated(final int section, final int row, final TableCell cell)
  {
    final int rowId = settingsList.findIdByPair(section, row);
    switch (rowId)
    {
      case 1000:
      {
        // The reset runs only after the user confirms with Yes.
        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
        dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
        dialog.setNegativeLabel(AppUtils.localize("No"));
        dialog.setPositiveLabel(AppUtils.localize("Yes"));
        dialog.setListener(new AppAlertDialog.AlertDialogListener() {
          @Override
          void onPositive()
          {
            StopwatchStatusIcons.reset();
            loadStatusItems();
            TableView.reloadData(getListView());
          }
        });
        dialog.show();
        break;
      }
    }
  }

  @Override
  int getItemCount()
  {
    return settingsList.sizeHint();
  }

  @Override
  int getItemType(int position)
  {
    return settingsList.countInMarker(position);
  }

  @Override
  int getSpanCount()
  {
    return settingsList.markerCount();
  }

  @Override
  int getPosition(int section, int row)
  {
    return settingsList.findIdByPair(section, row);
  }

  @Override
  protected void onDestroy()
  {
    // Cleared before the super call, so the row table is dropped as the activity is destroyed.
    settingsList = null;
    super.onDestroy();
  }

  @Override
  void onContentReady()
  {
    super.onContentReady();
    getListView().setStyle(TableView.TableStyle.Grouped);
    setTitle(AppUtils.localize("SettingsStatusIcons"));
  }

  /** Activity launch arguments */
  static final class StatusLaunchArgs
      extends MeterBaseActivity.ActivityIntentExtras
  {
    // CONSTRUCTORS

    /**
     * Constructor
     */
    StatusLaunchArgs()
    {
      // Targets this activity; no extras are needed to launch it.
      super(StopwatchStatusSettingsActivity.class);
    }
  }
}
