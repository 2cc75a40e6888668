/*
 * Edits the size of one pane on a stopwatch page. The page index, pane index and screen title
 * arrive as intent extras through PaneArgs. onBeforeCreate uses them to find the pane in
 * ItemRegistry and adds the single PaneSize row, id 0, only when both indices are in range.
 * Tapping the row opens a number dialog. A confirmed, changed, positive size is written to the
 * pane, and the registry is stored again between the change notifications.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class StopwatchSettingsPaneActivity extends AbstractListFragment {
    /**
     * Reads and writes the page index, pane index and title under prefixed extra keys; either
     * index reads as -1 when it is absent. The Class constructor lets a subclass such as GraphArgs
     * open another screen while using the same keys.
     */
    static class PaneArgs extends MeterBaseActivity.ActivityIntentExtras {
        PaneArgs() {
            super(StopwatchSettingsPaneActivity.class);
        }

        PaneArgs(Class<?> type) {
            super(type);
        }

        PaneArgs(Intent other) {
            super(other);
        }

        int getPageIndex() {
            return getIntent2().getIntExtra(prefixedKey("pageIndex"), -1);
        }

        int getPaneIndex() {
            return getIntent2().getIntExtra(prefixedKey("paneIndex"), -1);
        }

        String getPaneTitle() {
            return getIntent2().getStringExtra(prefixedKey("title"));
        }

        void setPageIndex(int value) {
            getIntent2().putExtra(prefixedKey("pageIndex"), value);
        }

        void setPaneIndex(int value) {
            getIntent2().putExtra(prefixedKey("paneIndex"), value);
        }

        void setPaneTitle(String value) {
            getIntent2().putExtra(prefixedKey("title"), value);
        }
    }

    /**
     * Set in onBeforeCreate only when both indices are valid. Otherwise it stays null and no row
     * is added that would read it.
     */
    private BasePane pane;

    private EventLog listModel;

    @Override
    void markStarted() {
        super.markStarted();
        TableView.reloadData(getListView());
    }

    @Override
    int getSpanCount() {
        return listModel.markerCount();
    }

    @Override
    int getItemCount() {
        // Fixed, because this screen lists at most the one pane-size row.
        return 1;
    }

    @Override
    int getItemType(int spanIndex) {
        return listModel.countInMarker(spanIndex);
    }

    @Override
    int getPosition(int span, int position) {
        return 0;
    }

    @Override
    TableCell bindItem(int span, int position, TableCell cell) {
        int id = listModel.findIdByPair(span, position);

        if (cell == null) {
            cell = new TableCell(getActivityContext());
            cell.setStyle(TableCell.CellStyle.Value1);
            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        }

        CharSequence text = listModel.textAt(span, position);
        cell.setText(text);

        // Row 0 is the only row; its detail shows the pane's current size as a decimal integer.
        if (id == 0) {
            cell.setDetailText(
                AppUtils.format(
                    "%d", pane.getPaneSize()));
        }

        return cell;
    }

    @Override
    void onItemUpdated(final int span, final int position, TableCell cell) {
        int id = listModel.findIdByPair(span, position);

        if (id == 0) {
            // [PaneSize]
            DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
            picker.setTitle(AppUtils.localize("PaneSize"));
            // Set up for whole numbers with two integer places and no fractional part.
            picker.setLeftPlaces(2);
            picker.setRightPlaces(0);

            picker.setListener(new DistanceInputDialog.ValueListener() {
                @Override
                void onShowing(DistanceInputDialog dialog) {
                    dialog.setIntValue(pane.getPaneSize());
                }

                @Override
                void onValueSet(DistanceInputDialog sender, boolean confirmed) {
                    // A dismissed dialog or an unchanged value does nothing. A value above zero is
                    // applied. Zero or below only shows an alert, and the pane keeps its size. The
                    // same registry instance is passed back to setInstance because the pane was
                    // changed in place.
                    if (!confirmed) return;

                    int newValue = sender.getIntValue();

                    if (newValue != pane.getPaneSize()) {
                        if (newValue > 0) {
                            ItemRegistry.notifyWillChange();

                            pane.setPaneSize(newValue);

                            ItemRegistry.setInstance(
                                ItemRegistry.getInstance(), true);

                            ItemRegistry.notifyDidChange();

                            // Only the size row changes, so only that row is reloaded.
                            TableView.reloadRow(getListView(), span, position);
                        }
                        else {
                            AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                            dialog.setTitle(AppUtils.localize("PaneSize"));
                            dialog.setMessage(AppUtils.localize("StopwatchPaneSizeZeroMessage"));
                            dialog.setPositiveLabel(AppUtils.localize("OK"));

                            dialog.show();
                        }
                    }
                }
            });

            picker.show();
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        listModel = EventLog.create();

        PaneArgs args = new PaneArgs(getIntent());

        int pageIndex = args.getPageIndex();

        if (pageIndex >= 0) {
            // Find the specified pane that we're configuring.
            ArrayList<StopwatchPage> pages = ItemRegistry.getInstance().getPages();

            if ((pages != null) && (pageIndex < pages.size())) {
                StopwatchPage page = pages.get(pageIndex);

                ArrayList<BasePane> paneList = page.getPanes();
                int paneIndex = args.getPaneIndex();

                // Both bounds are checked, so a missing pane index of -1 configures nothing.
                if ((paneIndex >= 0) && (paneIndex < paneList.size())) {
                    pane = paneList.get(paneIndex);

                    listModel.startMarker();
                    listModel.addEntry(0, AppUtils.localize("PaneSize"));
                }
            }
        }

        setTitle(args.getPaneTitle());
    }
}
