/*
 * Presents a list of metrics for the user to pick one, in two levels. At the top level, metrics
 * that belong to a pane are folded into a single pane row. Choosing a pane row opens another
 * instance of this dialog that holds only that pane's metrics. Callers set the items, selection,
 * callback and optional filter before show(), which builds the rows from those fields. A pick in a
 * nested dialog is passed up through each parent's callback, and each level dismisses itself on
 * the way.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

final class ChoiceListDialog extends AppAlertDialog {
    /**
     * Colour for the selected row's text and for the ✓ detail beside the pane that holds the
     * selection.
     */
    private static final int CHECK_COLOR = Colors.steel;

    /**
     * Receives the chosen metric. Nested dialogs wrap the parent's callback in one of these so the
     * choice travels up to the top level.
     */
    abstract static class SelectionCallback {
        abstract void onSelected(MetricType4 metric);
    }

    private SelectionCallback selectionCallback;
    private TableView listView;
    private SortedItemList listAdapter;
    private ArrayList<MetricType4> items;
    private PaneType category;
    private CharSequence title;
    private CharSequence cancelText;
    private ActivityTypeInfo sourceFilter;
    private MetricType4 selected;
    private CharSequence footerText;

    ChoiceListDialog(Context context) {
        super(context);
        initDefaults();
    }

    /**
     * The blank title is non-null, so show() still calls super.setTitle when no title was set.
     * Category None makes this the top level, and MetricType4.None means no row is checked.
     */
    private void initDefaults() {
        title = " ";
        category = PaneType.None;
        selected = MetricType4.None;
    }

    void setSourceFilter(ActivityTypeInfo filter) {
        sourceFilter = filter;
    }

    void setSelectionCallback(SelectionCallback callback) {
        selectionCallback = callback;
    }

    // Panes whose entries are listed in a nested dialog
    private boolean opensSubList(int key) {
        return key == PaneType.CurrentSplit.getId()
                || key == PaneType.PreviousSplit.getId()
                || key == PaneType.TrailingSplit.getId()
                || key == PaneType.CurrentInterval.getId()
                || key == PaneType.PreviousInterval.getId()
                || key == PaneType.Competitors.getId()
                || key == PaneType.Odometer.getId()
                || key == PaneType.Link.getId()
                || key == PaneType.PeakPower.getId()
                || key == PaneType.Labs.getId()
                || key == PaneType.AveragePower.getId();
    }

    /**
     * Read live by bindItem and onItemUpdated as well as by show(), so it drives both the
     * checkmarks and what a nested dialog starts with.
     */
    void setSelected(MetricType4 selected) {
        this.selected = selected;
    }

    void setCategory(PaneType category) {
        this.category = category;
    }

    void setItems(ArrayList<MetricType4> items) {
        this.items = items;
    }

    /**
     * Only nested dialogs set this, to the localized Back label. When it is empty, show() falls
     * back to Cancel.
     */
    private void setCancelText(CharSequence text) {
        cancelText = text;
    }

    void setFooterText(CharSequence text) {
        footerText = text;
    }

    @Override
    public void setTitle(CharSequence text) {
        // Stores the text instead of applying it. show() passes it to the base dialog, so the
        // title set last before show() is the one used.
        title = text;
    }

    @Override
    public void show() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (title != null) {
            super.setTitle(title);
        }
        // The adapter is rebuilt on every show() from items, category and sourceFilter. items must
        // be non-null here, because both loops iterate it directly.
        listAdapter = SortedItemList.create();
        // Top level: a metric with no pane gets its own row, keyed by its code. A metric in a pane
        // adds one row, keyed by the pane id, the first time that pane is seen. For example, three
        // CurrentSplit metrics and one metric with no pane give two rows.
        if (category == PaneType.None) {
            for (MetricType4 item : items) {
                PaneType parent = AppUtils.getPaneType(item);
                if (parent == PaneType.None) {
                    listAdapter.addItem(item.getCode(), AppUtils.labelFor(item, sourceFilter));
                } else if (listAdapter.getItemByKey(parent.getId()) == null) {
                    listAdapter.addItem(parent.getId(), AppUtils.getPaneTypeLabel(parent));
                }
            }
        } else {
            // Nested level: only metrics whose pane equals this dialog's category are listed, each
            // keyed by its code.
            for (MetricType4 item : items) {
                if (AppUtils.getPaneType(item) == category) {
                    listAdapter.addItem(item.getCode(), AppUtils.labelFor(item, sourceFilter));
                }
            }
        }
        // PeakPower and AveragePower lists keep the order of items. Every other list is sorted by
        // the adapter.
        switch (category) {
            case PeakPower:
            case AveragePower:
                break;
            default:
                listAdapter.sort();
                break;
        }
        listView = new TableView(context);
        listView.setDataSource(new TableView.TableDataSource() {
            @Override
            TableCell bindItem(int sectionNo, int rowNo, TableCell cell) {
                // Rows are addressed by display order. The key is either a metric code or, for
                // pane rows, a pane id.
                int itemId = listAdapter.getKeyByOrder(rowNo);
                // A cell is created only when the table passes none. If the context is gone at
                // that point, null is returned.
                if (cell == null) {
                    Context context = getContext();
                    if (context != null) {
                        cell = new TableCell(context);
                        cell.setStyle(TableCell.CellStyle.Value1);
                        cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    }
                }
                if (cell != null) {
                    cell.setText(listAdapter.getTextByOrder(rowNo));
                    // Pane rows get a disclosure arrow. When the current selection belongs to that
                    // pane, the row shows the check colour with a ✓ detail instead of a checkmark
                    // accessory.
                    if (opensSubList(itemId)) {
                        PaneType paneType = AppUtils.getPaneType(selected);
                        cell.applyTextFont();
                        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                        if (paneType.getId() == itemId) {
                            cell.setTextColor(CHECK_COLOR);
                            cell.setDetailText("✓");
                        } else {
                            cell.applyTextColorForState();
                            cell.setDetailText(null);
                        }
                    } else if (selected.getCode() == itemId) {
                        cell.setTextColor(CHECK_COLOR);
                        cell.setDetailText(null);
                        cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
                    } else {
                        cell.applyTextColorForState();
                        cell.setDetailText(null);
                        cell.setAccessoryType(TableCell.AccessoryType.None);
                    }
                }
                return cell;
            }

            @Override
            void onItemUpdated(int sectionNo, int rowNo, TableCell cell) {
                int itemId = listAdapter.getKeyByOrder(rowNo);
                // Tapping a pane row opens a nested dialog for that pane, with the same items,
                // filter and selection and a Back button. Its callback forwards the choice to this
                // dialog's callback and then dismisses this dialog as well.
                if (opensSubList(itemId)) {
                    Context context = getContext();
                    if (context != null) {
                        ChoiceListDialog dialog = new ChoiceListDialog(context);
                        dialog.setItems(items);
                        PaneType paneType = PaneType.fromId(itemId);
                        dialog.setCategory(paneType);
                        dialog.setTitle(AppUtils.getPaneTypeLabel(paneType));
                        dialog.setCancelText(AppUtils.localize("Back"));
                        dialog.setSourceFilter(sourceFilter);
                        dialog.setSelected(selected);
                        dialog.setSelectionCallback(new SelectionCallback() {
                            @Override
                            void onSelected(MetricType4 metric) {
                                if (selectionCallback != null) {
                                    selectionCallback.onSelected(metric);
                                }
                                dismiss();
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // Leaf tap: the previously checked row loses its checkmark before the tapped
                    // cell gains one. The new selection is then stored, reported and the dialog
                    // closes.
                    int prior = listAdapter.getOrderByKey(selected.getCode());
                    if (prior >= 0) {
                        TableCell priorCell = TableView.cellAt(listView, 0, prior);
                        if (priorCell != null) {
                            priorCell.setAccessoryType(TableCell.AccessoryType.None);
                        }
                    }
                    cell.setAccessoryType(TableCell.AccessoryType.Checkmark);
                    selected = MetricType4.fromCode(itemId);
                    if (selectionCallback != null) {
                        selectionCallback.onSelected(selected);
                    }
                    dismiss();
                }
            }

            @Override
            int getItemCount() {
                return listAdapter.getMaxKey() + 1;
            }

            @Override
            int getItemType(int sectionNo) {
                return listAdapter.size();
            }

            @Override
            int getPosition(int sectionNo, int rowNo) {
                return listAdapter.getKeyByOrder(rowNo);
            }

            @Override
            int getSpanCount() {
                return 1;
            }
        });
        TableView.reloadData(listView);
        // The scroll target is the selected metric's own row, replaced by its pane's row when the
        // metric belongs to a pane. A negative order means no row was found, and then no scroll
        // happens.
        int selectedRow = listAdapter.getOrderByKey(selected.getCode());
        if (selectedRow >= 0) {
            PaneType paneType = AppUtils.getPaneType(selected);
            if (paneType != PaneType.None) {
                selectedRow = listAdapter.getOrderByKey(paneType.getId());
            }
        }
        if (selectedRow >= 0) {
            listView.scrollToRow(0, selectedRow, true);
        }
        // The table fills the dialog apart from the side and bottom margins, wrapped in a
        // SafeFrameLayout that becomes the dialog's content view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, AppUtils.bottomMargin);
        ViewGroup container = new SafeFrameLayout(context);
        container.addView(listView, params);
        setView(container);
        setNegativeLabel(
                AppUtils.isEmpty(cancelText)
                        ? AppUtils.localize("Cancel")
                        : cancelText);
        setListener(new AlertDialogListener() {
            // At top level, drill straight into the pane that holds the current selection
            @Override
            void onShow2() {
                // Only the top-level dialog does this. The nested dialog it opens has a real
                // category, so it does not open a further one.
                if (category == PaneType.None) {
                    PaneType paneType = AppUtils.getPaneType(selected);
                    if (paneType != PaneType.None) {
                        Context context = getContext();
                        if (context != null) {
                            ChoiceListDialog dialog = new ChoiceListDialog(context);
                            dialog.setItems(items);
                            dialog.setCategory(paneType);
                            dialog.setTitle(AppUtils.getPaneTypeLabel(paneType));
                            dialog.setCancelText(AppUtils.localize("Back"));
                            dialog.setSourceFilter(sourceFilter);
                            dialog.setSelected(selected);
                            dialog.setSelectionCallback(new SelectionCallback() {
                                @Override
                                void onSelected(MetricType4 metric) {
                                    if (selectionCallback != null) {
                                        selectionCallback.onSelected(metric);
                                    }
                                    dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            }
        });
        super.show();
    }

    @Override
    void clearState() {
        // Drops every reference, releasing the table view first. After this, items and a selection
        // must be set again before another show().
        selectionCallback = null;
        if (listView != null) {
            listView.release();
            listView = null;
        }
        items = null;
        category = null;
        title = null;
        cancelText = null;
        sourceFilter = null;
        selected = null;
        footerText = null;
        listAdapter = null;
        super.clearState();
    }

}
