/*
 * Edits one graph pane: what it plots and how large it is. onBeforeCreate takes the page and pane
 * indices from GraphArgs, fetches the pane from ItemRegistry as a GraphPane, and adds two rows:
 * the graph (id 0) and the pane size (id 1). Choosing a graph takes two picks, a metric and then a
 * statistic for that metric, which GraphView2.graphKindFor combines into the pane's display mode.
 * Both edits change the pane in place and store the registry back between notifyWillChange and
 * notifyDidChange.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class StopwatchSettingsPaneGraphActivity extends AbstractListFragment {
    /**
     * Set once in onBeforeCreate; every row reads it and both edits write to it.
     */
    private GraphPane graphPane;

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

        if (id != 0) {
            switch (id) {
                case 1:
                    cell.setDetailText(
                        AppUtils.format(
                            "%d", graphPane.getPaneSize()));

                    break;
            }
        }
        else {
            // Row 0's detail is the title of the pane's current display mode.
            cell.setDetailText(
                GraphView2.graphTitle(graphPane.getDisplayMode()));
        }

        return cell;
    }

    @Override
    void onItemUpdated(final int span, final int position, TableCell cell) {
        int id = listModel.findIdByPair(span, position);

        if (id != 0) {
            switch (id) {
                case 1:
                    // [PaneSize]
                    DistanceInputDialog picker = new DistanceInputDialog(getActivityContext());
                    picker.setTitle(AppUtils.localize("PaneSize"));
                    picker.setLeftPlaces(2);
                    picker.setRightPlaces(0);

                    picker.setListener(new DistanceInputDialog.ValueListener() {
                        @Override
                        void onShowing(DistanceInputDialog dialog) {
                            dialog.setIntValue(graphPane.getPaneSize());
                        }

                        @Override
                        void onValueSet(DistanceInputDialog sender, boolean confirmed) {
                            // Same rules as the plain pane screen: a dismissed dialog or an
                            // unchanged value does nothing, a positive value is applied, and zero
                            // or below only shows an alert.
                            if (!confirmed) return;

                            int newValue = sender.getIntValue();

                            if (newValue != graphPane.getPaneSize()) {
                                if (newValue > 0) {
                                    ItemRegistry.notifyWillChange();

                                    graphPane.setPaneSize(newValue);

                                    ItemRegistry.setInstance(
                                        ItemRegistry.getInstance(), true);

                                    ItemRegistry.notifyDidChange();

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
                    break;
            }
        }
        else {
            ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
            picker.setTitle(AppUtils.localize("Graph"));
            picker.addItems(GraphView2.metricOptions());

            picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                @Override
                Integer getSelectedChoice() {
                    return null;
                }

                @Override
                void onChoiceSelected(int value) {
                    final MetricType metric = MetricType.fromValue(value);

                    // A None metric ends the flow with no second picker, and a None statistic
                    // leaves the display mode as it was. The pane therefore changes only after
                    // both picks name real values.
                    if (metric != MetricType.None) {
                        ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                        picker.setTitle(AppUtils.localize("Graph"));
                        // The second picker's options depend on the metric from the first pick,
                        // which the inner listener captures as a final local.
                        picker.addItems(GraphView2.statOptionsFor(metric));

                        picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                            @Override
                            Integer getSelectedChoice() {
                                return null;
                            }

                            @Override
                            void onChoiceSelected(int value) {
                                MetricKind source = MetricKind.fromCode(value);

                                if (source != MetricKind.None) {
                                    ItemRegistry.notifyWillChange();

                                    graphPane.setDisplayMode(GraphView2.graphKindFor(metric, source));

                                    ItemRegistry.setInstance(
                                        ItemRegistry.getInstance(), true);

                                    ItemRegistry.notifyDidChange();

                                    TableView.reloadData(getListView());
                                }
                            }
                        });

                        picker.show();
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
        setTitle(AppUtils.localize("Graph"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        // GraphArgs reads the same extras as PaneArgs, so callers fill it with the same setters.
        StopwatchSettingsPaneActivity.PaneArgs args = new GraphArgs(getIntent());

        // Find the pane that we're configuring.
        StopwatchPage page = ItemRegistry.getInstance().getPages().get(args.getPageIndex());
        // There is no bounds or type check here. The indices must name an existing page and a pane
        // that is a GraphPane, or the list lookup or the cast throws.
        graphPane = (GraphPane)page.getPanes().get(args.getPaneIndex());

        listModel = EventLog.create();
        // No marker is started, unlike the other screens. Both rows rely on EventLog's default
        // span.
        listModel.addEntry(0, AppUtils.localize("Graph"));
        listModel.addEntry(1, AppUtils.localize("PaneSize"));
    }

    /**
     * PaneArgs aimed at this screen; the Intent constructor reads the extras when the screen
     * opens.
     */
    static final class GraphArgs extends StopwatchSettingsPaneActivity.PaneArgs {
        GraphArgs() {
            super(StopwatchSettingsPaneGraphActivity.class);
        }

        GraphArgs(Intent other) {
            super(other);
        }
    }
}
