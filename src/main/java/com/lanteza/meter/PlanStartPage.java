/*
 * Dialog page for choosing how a training plan's start is anchored: by a start date, by a start
 * weekday or not at all, with an extra row for the date or weekday when that mode is active.
 * setPlan must be called before show; without a plan, show returns without displaying anything.
 * Each pick in the table writes to the plan, saves it to the database and refreshes or removes its
 * calendar events at once, while Done only notifies the optional Listener. clearState drops every
 * reference and releases the table.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.DateFormat;

final class PlanStartPage extends AppAlertDialog {
    private PlanStore plan;
    private DateFormat dateFormat;
    /**
     * Mode choices keyed by DateBoundary code, used by the mode row and its picker.
     */
    private SortedItemList startOptions;
    /**
     * Weekday choices keyed 1 to 7 and labelled by AppUtils.getWeekdayName.
     */
    private SortedItemList weekdayOptions;
    /**
     * Table rows with ids 0 for the mode, 1 for the start date and 2 for the start weekday;
     * refreshStartRows rebuilds them whenever the mode changes.
     */
    private EventLog startRows;
    private Listener listener;
    private TableView listView;
    PlanStartPage(Context context) {
        super(context);
        initOptions();
    }

    private void initOptions() {
        SortedItemList created;

        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        startOptions = SortedItemList.create();
        created = startOptions;
        created.addText(DateBoundary.StartDate.getCode(), AppUtils.localize("PlanStartDate"));
        created.addText(DateBoundary.StartWeekday.getCode(), AppUtils.localize("PlanStartWeekday"));
        created.addText(DateBoundary.None.getCode(), AppUtils.localize("PlanStartNone"));
        weekdayOptions = SortedItemList.create();
        for (int value = 1; value <= 7; value += 1) {
            weekdayOptions.addText(Integer.valueOf(value), AppUtils.getWeekdayName(value));
        }
    }

    /**
     * Row 0 is always present; row 1 appears only in StartDate mode and row 2 only in StartWeekday
     * mode, so every other mode shows the mode row alone.
     */
    private void refreshStartRows() {
        DateBoundary boundary;

        startRows = EventLog.create();
        startRows.addEntry(0, AppUtils.localize("PlanStart"));
        boundary = plan.getDateMode();
        if (boundary == DateBoundary.StartDate) {
            startRows.addEntry(1, AppUtils.localize("PlanStartDate"));
        } else if (boundary == DateBoundary.StartWeekday) {
            startRows.addEntry(2, AppUtils.localize("PlanStartWeekday"));
        }
    }

    /**
     * Listener told when Done is pressed; it is separate from the dialog button listener installed
     * in show.
     */
    void setListener(Listener value) {
        listener = value;
    }

    void setPlan(PlanStore value) {
        plan = value;
    }

    @Override
    public void show() {
        Context context;
        ViewGroup.MarginLayoutParams listParams;
        ViewGroup page;

        // Without a plan or an owner context the dialog is not shown at all.
        if (plan == null) {
            return;
        }
        context = getOwnerContext();
        if (context == null) {
            return;
        }
        setTitle(AppUtils.localize("Plan"));
        refreshStartRows();
        listView = new TableView(context);
        listView.setStyle(TableView.TableStyle.Grouped);
        // The data source reads the row layout from startRows and gets row ids through
        // findIdByPair, so bindItem and onItemUpdated switch on the ids 0, 1 and 2.
        listView.setDataSource(new TableView.TableDataSource() {
            @Override
            int getItemCount() {
                return 1;
            }

            @Override
            int getItemType(int sectionIndex) {
                return startRows.countInMarker(sectionIndex);
            }

            @Override
            int getSpanCount() {
                return startRows.markerCount();
            }

            @Override
            int getRowHeight(int sectionIndex, int rowIndex) {
                return 0;
            }

            @Override
            TableCell bindItem(int sectionIndex, int rowIndex, TableCell cell) {
                Context context;
                int kind;

                kind = startRows.findIdByPair(sectionIndex, rowIndex);
                if (cell == null) {
                    context = getOwnerContext();
                    if (context != null) {
                        cell = new TableCell(context);
                        cell.setStyle(TableCell.CellStyle.Value1);
                    }
                }
                if (cell != null) {
                    cell.setText(startRows.textAt(sectionIndex, rowIndex));
                    switch (kind) {
                        case 0:
                            // The detail text is the label of the plan's current mode, looked up
                            // by its code.
                            cell.setDetailText(startOptions.getTextByKey(plan.getDateMode().getCode()));
                            break;
                        case 1:
                            TimePoint startDate = plan.getStartDate();
                            // When the row is drawn, a missing start date is set to now on the
                            // plan itself without saving; it reaches the database on the next
                            // save.
                            if (startDate == null) {
                                startDate = TimePoint.now();
                                plan.setStartDate(startDate);
                            }
                            cell.setDetailText(dateFormat.format(startDate));
                            break;
                        case 2:
                            cell.setDetailText(AppUtils.getWeekdayName(plan.getStartWeekday()));
                            break;
                        default:
                            break;
                    }
                }
                return cell;
            }

            @Override
            void onItemUpdated(int sectionIndex, int rowIndex, TableCell cell) {
                Context context;
                int kind;

                kind = startRows.findIdByPair(sectionIndex, rowIndex);
                switch (kind) {
                    case 0:
                        context = getOwnerContext();
                        if (context != null) {
                            ChoiceDialog2 picker = new ChoiceDialog2(context);
                            picker.setTitle(AppUtils.localize("PlanStart"));
                            picker.addItems(startOptions);
                            picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                                @Override
                                Integer getSelectedChoice() {
                                    return plan.getDateMode().getCode();
                                }
                                // Both date modes need a start date, so one is seeded with now
                                // before saving. Date modes rebuild the calendar events and other
                                // modes delete them. The row set is rebuilt and the whole table
                                // reloaded because the number of rows changes with the mode.
                                @Override
                                void onChoiceSelected(int selectedCode) {
                                    TimePoint startDate;

                                    DateBoundary boundary = DateBoundary.fromCode(selectedCode);
                                    plan.setDateMode(boundary);
                                    if (boundary == DateBoundary.StartDate || boundary == DateBoundary.EndDate) {
                                        if (plan.getStartDate() == null) {
                                            startDate = TimePoint.now();
                                            plan.setStartDate(startDate);
                                        }
                                    }
                                    plan.savePlanToDatabase();
                                    if (boundary != DateBoundary.StartDate && boundary != DateBoundary.EndDate) {
                                        plan.removeCalendarEvents();
                                    } else {
                                        plan.refreshCalendarEvents();
                                    }
                                    refreshStartRows();
                                    TableView.reloadData(listView);
                                }
                            });
                            picker.show();
                        }
                        break;
                    case 1:
                        context = getOwnerContext();
                        if (context != null) {
                            DateTimePickerDialog dialog = new DateTimePickerDialog(context);
                            dialog.setTitle(AppUtils.localize("PlanStartDate"));
                            dialog.setDateOnly(true);
                            dialog.setCallback(new DateTimePickerDialog.DateTimeCallback() {
                                // Seeds the picker with the plan's date, or now, without writing
                                // to the plan.
                                @Override
                                void onBeforeShow(DateTimePickerDialog picker) {
                                    TimePoint startDate = plan.getStartDate();
                                    if (startDate == null) {
                                        startDate = TimePoint.now();
                                    }
                                    picker.setDateTime(startDate);
                                }
                                @Override
                                void onClosed(DateTimePickerDialog picker, boolean canceled) {
                                    if (plan.getStartDate() != null && !canceled) {
                                        return;
                                    }
                                    plan.setStartDate(picker.getDateTime());
                                    plan.savePlanToDatabase();
                                    plan.refreshCalendarEvents();
                                    TableView.reloadRow(listView, sectionIndex, rowIndex);
                                }
                            });
                            dialog.show();
                        }
                        break;
                    case 2:
                        context = getOwnerContext();
                        if (context != null) {
                            ChoiceDialog2 picker = new ChoiceDialog2(context);
                            picker.addItems(weekdayOptions);
                            picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
                                @Override
                                Integer getSelectedChoice() {
                                    return plan.getStartWeekday();
                                }

                                // A weekday change saves the plan and removes its calendar events;
                                // only this row is reloaded because the row set is unchanged.
                                @Override
                                void onChoiceSelected(int selectedWeekday) {
                                    plan.setStartWeekday(selectedWeekday);
                                    plan.savePlanToDatabase();
                                    plan.removeCalendarEvents();
                                    TableView.reloadRow(listView, sectionIndex, rowIndex);
                                }
                            });
                            picker.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        TableView.reloadData(listView);
        // The table fills the page, with side and bottom margins taken from AppUtils.
        listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listParams.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, AppUtils.bottomMargin);
        page = new SafeFrameLayout(context);
        page.addView(listView, listParams);
        setView(page);
        setPositiveLabel(AppUtils.localize("Done"));
        // This overload installs the dialog's own button listener; pressing Done forwards to the
        // listener field, if one is set.
        setListener(new AppAlertDialog.AlertDialogListener() {
            @Override
            void onPositive() {
                if (listener != null) {
                    listener.onChanged();
                }
            }
        });
        super.show();
    }

    /**
     * Drops all references so the dialog holds no plan afterwards; the table is released before
     * super.clearState runs.
     */
    @Override
    void clearState() {
        listener = null;
        plan = null;
        dateFormat = null;
        startRows = null;
        startOptions = null;
        weekdayOptions = null;
        if (listView != null) {
            listView.release();
            listView = null;
        }
        super.clearState();
    }
    /**
     * Callers extend this to learn that the user finished with Done.
     */
    abstract static class Listener {
        abstract void onChanged();
    }
}
