/*
 * Builds a demo table in two sections and fills each cell according to the numeric key stored for
 * its position. markStarted fills an EventLog with keys 0 to 6 in one marker group and keys 7 and
 * 8 in a second group, then reloads the list. The count and position callbacks read that model to
 * size the table. bindItem turns a (section, row) pair back into a key and styles the cell, with
 * keys 0 to 6 showing different cell styles. Keys 7 and 8 act as a pair where only one holds a
 * checkmark, tracked by the shared firstChecked flag that bindItem reads and onItemUpdated flips.
 */
package com.lanteza.meter;

public final class TestTableViewActivity extends AbstractListFragment {
  private EventLog model;
  /**
   * True when key 7 holds the checkmark and false when key 8 does; bindItem and onItemUpdated both
   * read it, so the two rows never disagree after a rebind.
   */
  private boolean firstChecked;

  /**
   * The model must exist before the reload at the end, because every data source callback reads
   * it; each call rebuilds it and puts the checkmark back on key 7.
   */
  @Override void markStarted() {
    firstChecked = true;
    model = new EventLog();
    model.startMarker();
    model.addKey(0);
    model.addKey(1);
    model.addKey(2);
    model.addKey(3);
    model.addKey(4);
    model.addKey(5);
    model.addKey(6);
    model.startMarker();
    model.addKey(7);
    model.addKey(8);
    TableView.reloadData(getListView());
  }

  /**
   * Each case sets only the properties it lists, so anything else on a reused cell stays as it
   * was; keys outside 0 to 8 return the cell untouched.
   */
  @Override TableCell bindItem(int section, int row, TableCell reuse) {
    int key = model.findIdByPair(section, row);
    TableCell cell;
    if (reuse != null) {
      cell = reuse;
    } else {
      cell = new TableCell(getActivityContext());
    }
    switch (key) {
      case 0:
        cell.setText("Text only");
        break;
      case 1:
        cell.setImage(AppUtils.loadIcon("plan_pane_plan_started.png"));
        break;
      case 2:
        cell.setText("Image and text");
        cell.setImage(AppUtils.loadIcon("plan_pane_plan_started.png"));
        break;
      case 3:
        cell.setText("Image, text and checkmark");
        cell.setImage(AppUtils.loadIcon("plan_pane_plan_started.png"));
        cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
        break;
      case 4:
        cell.setStyle(TableCell.CellStyle.Value1);
        cell.setText("The Greatest Route Ever in All of Northern California");
        cell.setDetailText("Muir Woods");
        cell.setImage(AppUtils.loadIcon("plan_pane_plan_started.png"));
        cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
        break;
      case 5:
        cell.setStyle(TableCell.CellStyle.Value2);
        cell.setText("Muir Woods");
        cell.setDetailText("The Greatest Route Ever in All of Northern California");
        cell.setImage(AppUtils.loadIcon("plan_pane_plan_started.png"));
        cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
        break;
      case 6:
        cell.setStyle(TableCell.CellStyle.Subtitle);
        cell.setText("Greatest Route in Northern California");
        cell.setDetailText("Muir Woods");
        cell.setImage(AppUtils.loadIcon("plan_pane_plan_started.png"));
        cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
        break;
      case 7:
        cell.setText("Checkmark 1");
        // Keys 7 and 8 use opposite branches of the same flag, so exactly one of them gets
        // Checkmark.
        cell.setAccessoryType(firstChecked ? TableCell.AccessoryType.Checkmark : TableCell.AccessoryType.None);
        break;
      case 8:
        cell.setText("Checkmark 2");
        cell.setAccessoryType(firstChecked ? TableCell.AccessoryType.None : TableCell.AccessoryType.Checkmark);
        break;
      default:
        break;
    }
    return cell;
  }

  /**
   * Tapping the row that is already checked does nothing; tapping the other row checks it, clears
   * the visible partner found through positionById, and flips the flag.
   */
  @Override void onItemUpdated(int section, int row, TableCell cell) {
    int key = model.findIdByPair(section, row);
    switch (key) {
      case 7: {
        if (!firstChecked) {
          cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
          PackedPair secondRef = model.positionById(8);
          if (secondRef != null) {
            // cellAt takes the pair's second() before its first(); it can return null, and the
            // flag still flips, so the next bindItem draws the partner correctly.
            TableCell other = TableView.cellAt(getListView(), secondRef.second(), secondRef.first());
            if (other != null) {
              other.setAccessoryType(TableCell.AccessoryType.None);
            }
            firstChecked = true;
          }
        }
        break;
      }
      case 8: {
        if (firstChecked) {
          cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
          PackedPair firstRef = model.positionById(7);
          if (firstRef != null) {
            TableCell other = TableView.cellAt(getListView(), firstRef.second(), firstRef.first());
            if (other != null) {
              other.setAccessoryType(TableCell.AccessoryType.None);
            }
            firstChecked = false;
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * All four sizing callbacks delegate to the EventLog, so the table shape follows markStarted's
   * startMarker/addKey sequence: two groups holding 7 and 2 keys.
   */
  @Override int getItemCount() {
    return model.sizeHint();
  }

  @Override int getItemType(int section) {
    return model.countInMarker(section);
  }

  @Override int getSpanCount() {
    return model.markerCount();
  }

  @Override int getPosition(int section, int row) {
    return model.findIdByPair(section, row);
  }

  @Override void onContentReady() {
    super.onContentReady();
    setTitle("Test");
  }

  /**
   * Every section gets the same subtitle, whatever index is passed.
   */
  @Override String getItemSubtitle(int section) {
    return "Great Highway";
  }

  /**
   * Intent extras whose target class is this screen.
   */
  static final class ScreenKey extends MeterBaseActivity.ActivityIntentExtras {
    ScreenKey() {
      super(TestTableViewActivity.class);
    }
  }
}
