/*
 * Lists the stopwatch pages above a single reset row and lets the user open, reorder, duplicate,
 * delete and add pages. reloadPages rebuilds the shared listModel from ItemRegistry. The list
 * callbacks (span count, row count, binding) read only that model and the registry's page list, so
 * every edit calls reloadPages before reloading the table. Registry edits are bracketed by
 * ItemRegistry.notifyWillChange and notifyDidChange. onContentReady builds pageTypes, the list of
 * page kinds that the Add menu's picker offers, so it must run before the Add item is tapped.
 */
package com.lanteza.meter;

import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

public final class StopwatchSettingsPagesActivity extends AbstractListFragment {
    /**
     * Static, so every instance of this screen shares it, and each reloadPages replaces it whole.
     * Span 0 holds one id-0 key per page and span 1 holds the id-1 reset row.
     */
    private static EventLog listModel;

    /**
     * Moves a page by removing it first and then inserting it at toIndex in the shortened list, so
     * toIndex is a position in the final order. For [A,B,C,D], moving index 1 to 2 gives [A,C,D]
     * and then [A,C,B,D]. Moving to index 3, computed as size-1 before the removal, appends to the
     * three-item list. The method does not touch listModel, so callers run reloadPages afterwards.
     */
    private void movePage(int fromIndex, int toIndex) {
        ItemRegistry.notifyWillChange();

        final ItemRegistry stopwatchPages = ItemRegistry.getInstance();
        StopwatchPage page = stopwatchPages.getPages().get(fromIndex);
        stopwatchPages.removePage(fromIndex);
        stopwatchPages.insertPage(page, toIndex);

        ItemRegistry.setInstance(stopwatchPages, true);
        ItemRegistry.notifyDidChange();
    }

    /**
     * Builds the row model from the registry's current page count: a keyed span with one id-0 row
     * per page, then a plain span holding the reset row with id 1. With three pages the table has
     * two spans, of three rows and one row. Page rows get their visible text in bindItem from the
     * registry, by position.
     */
    private void reloadPages() {
        listModel = EventLog.create();
        listModel.startKeyedMarker(0);

        final ItemRegistry stopwatchPages = ItemRegistry.getInstance();
        for (int i = 0; i < stopwatchPages.getPages().size(); i++)
            listModel.addKey(0);

        listModel.startMarker();
        listModel.addEntry(
            1,
            AppUtils.localize("ResetButtonRunViewLabel"));
    }

    private SortedItemList pageTypes;

    @Override
    void markStarted() {
        super.markStarted();
        reloadPages();

        TableView.reloadData(getListView());
    }

    @Override
    int getSpanCount() {
        // Two after any reloadPages: the page span and the reset span.
        return listModel.markerCount();
    }

    @Override
    int getItemCount() {
        return listModel.sizeHint();
    }

    @Override
    int getItemType(int spanIndex) {
        // Returns the number of rows in the given span, not a cell type.
        return listModel.countInMarker(spanIndex);
    }

    @Override
    int getPosition(int span, int position) {
        // Returns the row's id from the model (0 for a page row, 1 for the reset row), not a
        // position.
        return listModel.findIdByPair(span, position);
    }

    @Override
    TableCell bindItem(int span, int position, TableCell cell) {
        int id = listModel.findIdByPair(span, position);

        // A new cell is styled by row id. Page rows (id 0) get the subtitle style and a disclosure
        // indicator; the reset row gets no accessory.
        if (cell == null) {
            if (id != 0) {
                cell = new TableCell(getActivityContext());
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.None);
                cell.setEditingAccessoryType(TableCell.AccessoryType.None);
            }
            else {
                cell = new TableCell(getActivityContext());
                cell.setStyle(TableCell.CellStyle.Subtitle);
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            }
        }

        CharSequence text = listModel.textAt(span, position);
        cell.setText(text);

        if (id != 0) {
            switch (id) {
                case 1:
                    cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                    break;
            }
        }
        else {
            // The row position indexes the registry's page list directly, which relies on
            // reloadPages having added exactly one row per page.
            StopwatchPage page = ItemRegistry.getInstance().getPages().get(position);
            String pageName = page.getDisplayName();

            // Text precedence: a non-empty display name on its own; otherwise the pane names, with
            // the subtitle as detail text only when the subtitle is non-empty. Each branch sets
            // the detail text, so a reused cell never keeps an earlier subtitle.
            if ((pageName != null) && (pageName.length() > 0)) {
                cell.setText(pageName);
                cell.setDetailText(null);
            }
            else {
                String paneNames = page.getPaneNames();
                String pageSubtitle = page.getSubtitle();

                if ((pageSubtitle != null) && (pageSubtitle.length() > 0)) {
                    cell.setText(paneNames);
                    cell.setDetailText(pageSubtitle);
                }
                else {
                    cell.setText(paneNames);
                    cell.setDetailText(null);
                }
            }
        }

        return cell;
    }

    @Override
    boolean canMoveItem(final int span, final int position, final TableCell cell) {
        int id = listModel.findIdByPair(span, position);
        boolean didDisplay = false;

        if (id == 0) {
            int pageCount = ItemRegistry.getInstance().getPages().size();

            if (pageCount > 1) {
                PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);

                // A move option appears only when it differs from its neighbour. Move Top needs a
                // position above 1, since at 1 it equals Move Up. Move Bottom needs a position
                // below count-2, since there it equals Move Down. With four pages, position 1
                // shows Up, Down and Bottom; position 2 shows Top, Up and Down.
                if (position > 1)
                    sheet.addItem(0, AppUtils.localize("MoveTop"));

                if (position > 0)
                    sheet.addItem(1, AppUtils.localize("MoveUp"));

                if (position < (pageCount - 1))
                    sheet.addItem(2, AppUtils.localize("MoveDown"));

                if (position < (pageCount - 2))
                    sheet.addItem(3, AppUtils.localize("MoveBottom"));

                sheet.addItem(5, AppUtils.localize("Duplicate"));
                sheet.addItem(4, AppUtils.localize("Delete"));
                // Cancel's id 6 matches no branch in the listener, so choosing it changes nothing.
                sheet.addOption(6, AppUtils.localize("Cancel"));

                sheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper view, int id) {
                        // Top and Bottom reload the whole table because every row between the old
                        // and new positions shifts. Up and Down swap two neighbours, so only those
                        // two rows are reloaded.
                        if (id == 0) {
                            movePage(position, 0);
                            reloadPages();

                            TableView.reloadData(getListView());
                        }
                        else if (id == 1) {
                            movePage(position, position - 1);
                            reloadPages();

                            TableView.reloadRow(getListView(), span, position);
                            TableView.reloadRow(getListView(), span, position - 1);
                        }
                        else if (id == 2) {
                            movePage(position, position + 1);
                            reloadPages();

                            TableView.reloadRow(getListView(), span, position);
                            TableView.reloadRow(getListView(), span, position + 1);
                        }
                        else if (id == 3) {
                            final ItemRegistry stopwatchPages = ItemRegistry.getInstance();
                            // The last index is read before movePage removes the page, so the
                            // insert lands at the end of the shortened list.
                            movePage(position, stopwatchPages.getPages().size() - 1);
                            reloadPages();

                            TableView.reloadData(getListView());
                        }
                        else if (id == 5) {
                            AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                            dialog.setTitle(AppUtils.localize("DuplicatePage"));
                            dialog.setMessage(AppUtils.localize("AreYouSureSentence"));
                            dialog.setNegativeLabel(AppUtils.localize("Cancel"));
                            dialog.setPositiveLabel(AppUtils.localize("OK"));

                            dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                                @Override
                                void onPositive() {
                                    ItemRegistry.notifyWillChange();
                                    final ItemRegistry stopwatchPages = ItemRegistry.getInstance();

                                    StopwatchPage sourcePage = stopwatchPages.getPages().get(position);
                                    StopwatchPage targetPage = new StopwatchPage(sourcePage);

                                    // The copy's name is the source's display name, or its pane
                                    // names when that is empty, passed through the localized copy
                                    // format.
                                    String pageName = sourcePage.getDisplayName();
                                    if ((pageName == null) || (pageName.length() == 0)) pageName = sourcePage.getPaneNames();

                                    String pageTitle = AppUtils.format(
                                        AppUtils.localize("SAEActivityCopyFmt"),
                                        pageName);

                                    targetPage.setPageName(pageTitle);

                                    // Inserts right after the source, using the page's own
                                    // getPageIndex rather than the row position. When that index
                                    // is negative or the source is last, the copy is appended
                                    // instead. With three pages and the source at index 2, the
                                    // test 3 < 3 fails and addPage runs.
                                    int pageIndex = sourcePage.getPageIndex();
                                    if ((pageIndex >= 0) && ((pageIndex + 1) < stopwatchPages.getPages().size()))
                                        stopwatchPages.insertPage(targetPage, pageIndex + 1);

                                    else
                                        stopwatchPages.addPage(targetPage);

                                    ItemRegistry.setInstance(stopwatchPages, true);
                                    ItemRegistry.notifyDidChange();

                                    reloadPages();
                                    TableView.reloadData(getListView());
                                }
                            });

                            dialog.show();
                        }
                        else if (id == 4) {
                            // Delete applies at once, without the confirmation that Duplicate asks
                            // for.
                            ItemRegistry.notifyWillChange();

                            final ItemRegistry stopwatchPages = ItemRegistry.getInstance();
                            stopwatchPages.removePage(position);
                            ItemRegistry.setInstance(stopwatchPages, true);
                            ItemRegistry.notifyDidChange();

                            reloadPages();
                            TableView.reloadData(getListView());
                        }
                    }
                });

                sheet.show();
                didDisplay = true;
            }
        }

        return didDisplay;
    }

    @Override
    void onItemUpdated(int span, int position, TableCell cell) {
        int id = listModel.findIdByPair(span, position);

        if (id != 0) {
            switch (id) {
                case 1: {
                    AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                    dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                    dialog.setNegativeLabel(AppUtils.localize("No"));
                    dialog.setPositiveLabel(AppUtils.localize("Yes"));

                    dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                        @Override
                        void onPositive() {
                            ItemRegistry.notifyWillChange();

                            ItemRegistry.reset(true);

                            ItemRegistry.notifyDidChange();

                            StopwatchSettingsPagesActivity.this.reloadPages();
                            TableView.reloadData(getListView());
                        }
                    });

                    dialog.show();
                    break;
                }
            }
        }
        else {
            StopwatchPageSettingsActivity.StopwatchPageIndexIntent intent = new StopwatchPageSettingsActivity.StopwatchPageIndexIntent();
            intent.setPageIndex(position);
            intent.setAnimated(true);

            intent.launch(getActivityContext());
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);

        pageTypes = SortedItemList.create();
        pageTypes.addText(ScreenPage.Blank.getId(), StopwatchPage.getPageTitle(ScreenPage.Blank));
        pageTypes.addText(ScreenPage.MainOverview.getId(), StopwatchPage.getPageTitle(ScreenPage.MainOverview));
        pageTypes.addText(ScreenPage.MainStats.getId(), StopwatchPage.getPageTitle(ScreenPage.MainStats));
        pageTypes.addText(ScreenPage.MainStatsAndMap.getId(), StopwatchPage.getPageTitle(ScreenPage.MainStatsAndMap));
        pageTypes.addText(ScreenPage.ElevationStatsAndGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.ElevationStatsAndGraph));
        pageTypes.addText(ScreenPage.SpeedPaceStatsAndGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.SpeedPaceStatsAndGraph));
        if (FeatureGate.isEnabled(Feature.Sensors)) {
            pageTypes.addText(ScreenPage.HeartRateStatsAndGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.HeartRateStatsAndGraph));
            pageTypes.addText(ScreenPage.CycleCadenceStatsAndGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.CycleCadenceStatsAndGraph));

            pageTypes.addText(ScreenPage.HeartRateGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.HeartRateGraph));
            pageTypes.addText(ScreenPage.CycleCadenceGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.CycleCadenceGraph));

            pageTypes.addText(ScreenPage.PowerStatsAndGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.PowerStatsAndGraph));
            pageTypes.addText(ScreenPage.PowerGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.PowerGraph));
            pageTypes.addText(ScreenPage.PowerStats.getId(), StopwatchPage.getPageTitle(ScreenPage.PowerStats));
        }
        if (FeatureGate.isAvailable(Feature.Pedometer)) {
            pageTypes.addText(ScreenPage.StepCadenceStatsAndGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.StepCadenceStatsAndGraph));
            pageTypes.addText(ScreenPage.StepCadenceGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.StepCadenceGraph));
        }
        pageTypes.addText(ScreenPage.Map.getId(), StopwatchPage.getPageTitle(ScreenPage.Map));
        pageTypes.addText(ScreenPage.SpeedPaceGraphAndElevationGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.SpeedPaceGraphAndElevationGraph));
        pageTypes.addText(ScreenPage.SpeedPaceGraph.getId(), StopwatchPage.getPageTitle(ScreenPage.SpeedPaceGraph));
        pageTypes.addText(ScreenPage.Splits.getId(), StopwatchPage.getPageTitle(ScreenPage.Splits));
        if (FeatureGate.isAvailable(Feature.Intervals))
            pageTypes.addText(ScreenPage.Intervals.getId(), StopwatchPage.getPageTitle(ScreenPage.Intervals));

        if (FeatureGate.isAvailable(Feature.Zones))
            pageTypes.addText(ScreenPage.HeartRateZones.getId(), StopwatchPage.getPageTitle(ScreenPage.HeartRateZones));

        pageTypes.addText(ScreenPage.Odometers.getId(), StopwatchPage.getPageTitle(ScreenPage.Odometers));

        // Workout and Progress are offered when plans are available, or when the workout type is
        // Run or Run5K even without plans.
        ActivityType2 workoutType = AppUtils.getWorkoutType();
        if (FeatureGate.isAvailable(Feature.Plans) ||
            (workoutType == ActivityType2.Run) || (workoutType == ActivityType2.Run5K)) {
            pageTypes.addText(ScreenPage.Workout.getId(), StopwatchPage.getPageTitle(ScreenPage.Workout));
            pageTypes.addText(ScreenPage.Progress.getId(), StopwatchPage.getPageTitle(ScreenPage.Progress));
        }
        if (FeatureGate.isEnabled(Feature.MusicPlayer))
            pageTypes.addText(ScreenPage.Music.getId(), StopwatchPage.getPageTitle(ScreenPage.Music));

        pageTypes.addText(ScreenPage.LargeAndSmallStats.getId(), StopwatchPage.getPageTitle(ScreenPage.LargeAndSmallStats));

        if (FeatureGate.isEnabled(Feature.Weather))
            pageTypes.addText(ScreenPage.WeatherAndRoute.getId(), StopwatchPage.getPageTitle(ScreenPage.WeatherAndRoute));

        if (AppUtils.isDebugMode(1) ||
            AppUtils.isDebugMode(2))
            pageTypes.addText(ScreenPage.Test.getId(), StopwatchPage.getPageTitle(ScreenPage.Test));

        pageTypes.sort();
        setTitle(AppUtils.localize("Pages"));
    }

    //#region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon(
            "icon_add.png", Colors.whiteColor));

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final ItemRegistry stopwatchPages = ItemRegistry.getInstance();

                // At 16 or more pages, Add shows only a limit alert. With 15 pages one more can be
                // added, which reaches 16.
                if (stopwatchPages.getPages().size() >= 16) {
                    AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                    dialog.setTitle(AppUtils.localize("StopwatchPageLimitTitle"));
                    dialog.setMessage(AppUtils.localize("StopwatchPageLimitMessage"));
                    dialog.setPositiveLabel(AppUtils.localize("OK"));

                    dialog.show();
                }
                else {
                    ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                    picker.setTitle(AppUtils.localize("SettingsAddPage"));
                    picker.addItems(pageTypes);

                    picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                        @Override
                        Integer getSelectedChoice() {
                            return null;
                        }

                        @Override
                        void onChoiceSelected(int value) {
                            // The chosen value is a ScreenPage id from pageTypes. The new page is
                            // inserted at index 0, the top of the list.
                            final ScreenPage screenPage = ScreenPage.fromId(value);
                            ItemRegistry.notifyWillChange();

                            final ItemRegistry stopwatchPages = ItemRegistry.getInstance();
                            stopwatchPages.insertPage(ItemRegistry.createPage(screenPage), 0);
                            ItemRegistry.setInstance(stopwatchPages, true);
                            ItemRegistry.notifyDidChange();

                            reloadPages();
                            TableView.reloadData(getListView());
                        }
                    });

                    picker.show();
                }

                return true;
            }
        });

        return true;
    }
    //#endregion

    static final class Launcher extends MeterBaseActivity.ActivityIntentExtras {
        /**
         * Intent extras bound to this screen's class, used to open it.
         */
        Launcher() {
            super(StopwatchSettingsPagesActivity.class);
        }
    }
}
