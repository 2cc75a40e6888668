/*
 * Shows a month calendar above a table of the selected day's runs, with each day's best-rank icon,
 * highlights for pending selected entries, and menus to mark, edit, add and delete runs.
 * markStarted calls reload, which rebuilds the entries and calls layoutViews; that sizes both
 * views, rebinds the month, spreads the entries over the day tiles in assignRatings and reloads
 * the table. selectedDate and focusDate are static, so the chosen day and month persist across
 * instances until resetSelection clears them. The table reads everything from the selected day's
 * tile.
 */
package com.lanteza.meter;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.lanteza.meter.ActivityActivity.ActivityLaunchExtras;
import com.lanteza.meter.RunInfoActivity.RunIntentBuilder;
import com.lanteza.meter.MeterRowList.MeterRow;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class CalendarActivity extends MeterBaseActivity
{
    static final class CalendarIntent extends ActivityIntentExtras
    {
        CalendarIntent()
        {
            super(CalendarActivity.class);
        }
    }

    private MonthCalendarView monthView;
    private TableView listView;
    /**
     * Rank icons, loaded in onContentReady; createLabel and assignRatings look drawables up here.
     */
    private Map<Rank, Drawable> icons;

    // The actual bindings to the table
    private ItemListBuilder entries;

    /**
     * Day parsed from the SimEnvConfig "calendarDate" setting; when set, every reload jumps back
     * to it.
     */
    private CalendarDate initialDate;

    // Current selection
    private static CalendarDate selectedDate;
    // Current month being viewed
    private static CalendarDate focusDate;

    //region Methods
    private void startNewRun()
    {
        // With a day selected, the new run is dated that day at 12:00:00.000 in its calendar;
        // otherwise it is dated now.
        ValueTileView today = findSelectedRow();
        TimePoint now;

        if (today != null)
        {
            Calendar cal = today.getItem().getCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            now = new TimePoint(cal.getTime());
        }
        else
        {
            now = TimePoint.now();
        }

        // The device's default time zone is sent along with the date.
        TimeZone timeZone = TimeZone.getDefault();

        RunIntentBuilder intent = new RunIntentBuilder();
        intent.setDate(now);
        intent.setTimeZone(timeZone);
        intent.launch(getActivityContext());
    }

    private void assignRatings()
    {
        // The row index carries over from one day to the next
        int i = 0;

        // A merge walk that expects both the day views and the entries' rows in ascending date
        // order: each day consumes rows dated on or before it, adding those on the same day and
        // skipping earlier ones, and stops at the first later row. For rows dated 3, 3, 5 and days
        // 1 to 5, day 1 takes none, day 3 takes both 3s, and day 5 takes the 5.
        for (ValueTileView box : monthView.getDayViews())
        {
            while (i < entries.getRows().size())
            {
                MeterRow row = entries.getRows().get(i);
                CalendarDate info = new CalendarDate(row.getCalendar());
                int date = box.getItem().compareTo(info);

                if (date >= 0)
                {
                    if (date == 0)
                    {
                        boolean flag = false;

                        // A row whose index is already in the day's list is not added again, so
                        // calling this again does not add the same row twice.
                        for (MeterRow that : box.getItems())
                        {
                            if (that.getIndex() != row.getIndex()) continue;

                            flag = true;
                            break;
                        }

                        if (!flag)
                        {
                            // Add the row to the day
                            box.getItems().add(row);
                        }
                    }
                    
                    i++;
                }
                else
                {
                    break;
                }
            }
        }

        for (ValueTileView box : monthView.getDayViews())
        {
            // Days with no rows keep whatever icon they had.
            if (box.getItems().size() <= 0) continue;

            // Keeps the label with the greatest Route.indexOfLevel, starting from None; on a tie
            // the earlier row's label stays, since the test is strict.
            Rank rank = Rank.None;

            for (MeterRow row : box.getItems())
            {
                if (Route.indexOfLevel(rank) < Route.indexOfLevel(row.label))
                {
                    rank = row.label;
                }
            }

            Drawable drawable = icons.get(rank);
            box.setIcon(drawable);
        }

        for (ValueTileView box : monthView.getDayViews())
        {
            // Each day is cleared first, then highlighted if any of its selected rows belongs to
            // an activity not yet done.
            box.setHighlighted(false);

            for (MeterRow row : box.getItems())
            {
                if (row.isSelected() && !row.parent.isActivityDone())
                {
                    box.setHighlighted(true);
                    break;
                }
            }
        }

        monthView.highlightDay(selectedDate);
    }

    private TableCell createCell(final int section, final int row, TableCell reuse)
    {
        // Every cell this data source makes is a RouteSettingsDialog, which is what lets a reused
        // cell be cast back.
        RouteSettingsDialog view = (reuse != null)
            ? (RouteSettingsDialog)reuse
            : new RouteSettingsDialog(getActivityContext());
        
        MeterRow entry = getEntry(row);

        // For a row past the selected day's list, the cell keeps its earlier route data.
        if (entry != null)
        {
            view.setRouteData(createLabel(entry));
        }

        view.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        return view;
    }
    
    /**
     * Clears the static day and month, so the next reload opens on the current month with no day
     * selected, unless a simulated date is set.
     */
    static void resetSelection()
    {
        selectedDate = null;
        focusDate = null;
    }

    private void showRunMenu(final int section, final int row, TableCell cell)
    {
        final MeterRow entry = getEntry(row);
        
        if (entry == null) return;
        
        // Selected rows get an action menu; any other row opens the run screen directly.
        if (entry.isSelected())
        {
            PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);

            // The first item toggles: Not Done for a finished activity, Done otherwise; ids 0 and
            // 1 run the same toggle.
            if (entry.parent.isActivityDone())
            {
                menu.addItem(1, AppUtils.localize("NotDone"));
            }
            else
            {
                menu.addItem(0, AppUtils.localize("Done"));
            }

            menu.addItem(2, AppUtils.localize("Edit"));
            menu.addOption(3, AppUtils.localize("Cancel"));

            menu.setListener(new PopupMenuHelper.ItemSelectionListener()
            {
                @Override
                void onItemSelected(PopupMenuHelper sender, int which)
                {
                    MeterRow source;
                    Activity2 ride;
                    PlanStore.PlanMatch match;
                    ActivityLaunchExtras intent;

                    // Cancel (3) and any other id do nothing.
                    if (which != 0 && which != 1 && which != 2) return;

                    // The row is fetched again because the day's list can change while the menu is
                    // open; nothing happens if it is gone or no longer selected.
                    source = getEntry(row);
                    if (source == null || !source.isSelected()) return;

                    ride = source.getParent();

                    match = PlanStore.findPlanOfActivity(ride.getActivityId());

                    // Without the plan holding this activity, neither toggling nor editing
                    // happens.
                    if (match == null) return;

                    if (which == 0 || which == 1)
                    {
                        ride.setActivityDone(!ride.isActivityDone());
                        ride.save();

                        // Marking an activity done then opens the run screen for it.
                        if (ride.isActivityDone())
                        {
                            RunIntentBuilder edit = new RunIntentBuilder();
                            edit.setActivityId(ride.getActivityId());
                            edit.launch(getActivityContext());
                        }
                    }
                    else
                    {
                        // Edit opens the plan activity screen modally at the activity's index
                        // within its plan.
                        intent = new ActivityActivity.ActivityLaunchExtras();
                        intent.setPlanId(match.getPlan().getPlanId());
                        intent.setPlanActivityIndex(match.getIndex());
                        intent.setModal(true);
                        intent.launch(getActivityContext());
                    }

                    reload();
                }
            });

            menu.show();
        }
        else
        {
            ArrayList<Integer> runs = new ArrayList<>();

            // findSelectedRow is non-null here, because getEntry returns a row only from the
            // selected tile; every run index of that day is passed, with the tapped row as the
            // position in that list.
            for (MeterRow source : findSelectedRow().getItems())
            {
                runs.add(source.getIndex());
            }

            RunIntentBuilder edit = new RunIntentBuilder();
            edit.setRunIndex(row);
            edit.setRunIds(runs);
            edit.launch(getActivityContext());

            reload();
        }
    }

    private void putIcon(String fileName, Rank rank)
    {
        Drawable drawable = AppUtils.loadIcon(fileName);
        icons.put(rank, drawable);
    }

    /**
     * Must run before createLabel or assignRatings read the map; onContentReady calls it.
     */
    private void loadIcons()
    {
        icons = new HashMap<>();

        putIcon("best.png", Rank.Best);
        putIcon("better.png", Rank.Better);
        putIcon("median.png", Rank.Median);
        putIcon("worse.png", Rank.Worse);
        putIcon("worst.png", Rank.Worst);
        putIcon("none.png", Rank.None);
    }

    /**
     * Serves as the table's canMoveItem answer: false for a row with no entry, otherwise true once
     * the delete menu is shown.
     */
    private boolean confirmDelete(final int section, final int row, TableCell cell)
    {
        final MeterRow entry = getEntry(row);
        
        if (entry == null) return false;

        PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
        
        menu.addItem(1, AppUtils.localize("DeleteRunButton"));
        menu.addOption(0, AppUtils.localize("Cancel"));

        menu.setListener(new PopupMenuHelper.ItemSelectionListener()
        {
            @Override
            void onItemSelected(PopupMenuHelper sender, int which)
            {
                if (which != 1) return;

                // The run index is taken now, so the confirmation deletes the run this row held
                // when Delete was picked.
                final int n = entry.getIndex();

                String s = RunStore
                    .getUnits(n)
                    .localizeFormat("Delete%sWarning");

                final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                dialog.setMessage(s);

                dialog.setNegativeLabel(AppUtils.localize("Cancel"));
                dialog.setPositiveLabel(AppUtils.localize("OK"));

                dialog.setListener(new AppAlertDialog.AlertDialogListener()
                {
                    @Override
                    void onPositive()
                    {
                        // Reloads after deleting to rebuild the entries and the day tiles.
                        RunStore.deleteRun(n, "calendarActivity");
                        reload();
                    }
                });

                dialog.show();
            }
        });

        menu.show();
        return true;
    }
    
    /**
     * The data source's getItemCount, getSpanCount, getItemType and getPosition map to these four
     * helpers: the constants 1 and 1, the selected day's run count, and cell type 0.
     */
    private int getFirstSection()
    {
        return 1;
    }
    
    private int getSectionCount()
    {
        return 1;
    }
    
    private int getRunCount(int section)
    {
        ValueTileView row = findSelectedRow();
        // Zero rows when no day is selected or the selected day has no tile in the shown month.
        return row != null ? row.getItems().size() : 0;
    }
    
    private int getCellType(int section, int row)
    {
        return 0;
    }
    //endregion

    //region Lifecycle
    @Override
    View createContentView()
    {
        LinearLayout top = new LinearLayout(getActivityContext());
        top.setOrientation(LinearLayout.VERTICAL);

        // Monthly view of calendar
        monthView = new MonthCalendarView(getActivityContext());
        
        monthView.setListener(new MonthCalendarView.MonthListener()
        {
            @Override
            void onPrevClick(MonthCalendarView view)
            {
                // Relies on reload having set focusDate before the month view is used.
                focusDate = focusDate.previousMonth();

                // A selection the month view does not contain is dropped.
                if (selectedDate != null && !view.containsDay(selectedDate))
                {
                    selectedDate = null;
                }

                layoutViews();
            }

            @Override
            void onNextClick(MonthCalendarView view)
            {
                focusDate = focusDate.nextMonth();

                if (selectedDate != null && !view.containsDay(selectedDate))
                {
                    selectedDate = null;
                }

                layoutViews();
            }

            @Override
            void onDayClick(MonthCalendarView sender, CalendarDate day)
            {
                // For example, tapping a next-month day shown in the grid selects it and moves
                // focusDate to that month's first day; tapping the already selected day in the
                // current month does nothing.
                boolean different = selectedDate == null || !day.isSameDay(selectedDate);
                boolean sameMonth = day.isSameMonth(focusDate);

                if (different)
                {
                    // Don't assign focusDate
                    selectedDate = day;
                }

                if (!sameMonth)
                {
                    // layoutViews also highlights the selected day and reloads the table, so no
                    // refreshSelection is needed on a month change.
                    focusDate = selectedDate.startOfMonth();
                    layoutViews();
                }
                else if (different)
                {
                    refreshSelection();
                }
            }
        });

        top.addView(monthView);

        listView = new TableView(getActivityContext());

        // The table has one section whose rows are the selected day's runs; a tap opens
        // showRunMenu and the move query shows the delete menu.
        listView.setDataSource(new TableView.TableDataSource()
        {
            @Override
            TableCell bindItem(int section, int row, TableCell reuse)
            {
                return CalendarActivity.this.createCell(section, row, reuse);
            }
            
            @Override
            void onItemUpdated(int section, int row, TableCell cell)
            {
                CalendarActivity.this.showRunMenu(section, row, cell);
            }

            @Override
            boolean canMoveItem(int section, int row, TableCell cell)
            {
                return CalendarActivity.this.confirmDelete(section, row, cell);
            }
            
            @Override
            int getItemCount()
            {
                return CalendarActivity.this.getFirstSection();
            }
            
            @Override
            int getSpanCount()
            {
                return CalendarActivity.this.getSectionCount();
            }
            
            @Override
            int getItemType(int section)
            {
                return CalendarActivity.this.getRunCount(section);
            }

            @Override
            int getPosition(int section, int row) { return CalendarActivity.this.getCellType(section, row); }
        });

        top.addView(listView);
        return top;
    }
    
    @Override
    void onContentReady()
    {
        super.onContentReady();

        loadIcons();

        setTitle(AppUtils.localize("TabCalendar"));

        // Default to "now" unless simulated
        String date = SimEnvConfig.getString("calendarDate");

        // Only a non-empty setting is parsed, as yyyy-MM-dd in the app locale.
        if (AppUtils.isNotEmpty(date))
        {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", AppUtils.locale);
            Calendar cal = AppUtils.newCalendar();

            try
            {
                Date dt = df.parse(date);

                if (dt != null)
                {
                    cal.setTime(dt);
                    initialDate = new CalendarDate(cal);
                }
            }
            catch (ParseException ex)
            {
                // A parse failure leaves initialDate null and shows the exception text in an
                // alert.
                AppAlertDialog dialog = new AppAlertDialog(this);
                dialog.setTitle("SimEnv JSON Error");
                dialog.setMessage(ex.toString());

                dialog.setPositiveLabel(AppUtils.localize("OK"));
                dialog.show();
            }
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // The static selectedDate and focusDate are left alone, so the next instance reopens on
        // the same day and month.
        monthView = null;

        if (listView != null)
        {
            listView.release();
            listView = null;
        }

        icons = null;
        entries = null;
        initialDate = null;

        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {       
        // Today selects the current day, switches month only when needed and refreshes the table
        // when the day changed; if today is in another month and unselected, both layoutViews and
        // refreshSelection run.
        final MenuItem item = menu.add(AppUtils.localize("Today"));

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem ignored)
            {
                CalendarDate today = CalendarDate.today();

                boolean different = selectedDate == null || !today.isSameDay(selectedDate);
                boolean month = !today.isSameMonth(focusDate);

                if (different)
                {
                    selectedDate = today;
                }

                if (month)
                {
                    focusDate = selectedDate.startOfMonth();
                    layoutViews();
                }

                if (different)
                {
                    refreshSelection();
                }
                
                return true;
            }
        });

        final MenuItem addButton = menu.add(AppUtils.localize("Add"));

        addButton.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
        addButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        addButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem ignored)
            {
                startNewRun();
                return true;
            }
        });

        return true;
    }
    //endregion

    //region Callbacks
    private MeterRow getEntry(final int row)
    {
        // Null when no day is selected, the selected day has no tile, or the row is past that
        // day's list.
        ValueTileView tile = findSelectedRow();
        if (tile != null)
        {
            ArrayList<MeterRow> items = tile.getItems();
            if (row < items.size()) return items.get(row);
        }

        return null;
    }

    private RouteBadge createLabel(MeterRow source)
    {
        RouteBadge value;

        // A selected row's badge is built from its parent activity, any other from the calendar
        // view mode and the row's index; the icon follows the row's label.
        if (source.isSelected())
        {
            value = new RouteBadge(source.getParent());
        }
        else
        {
            value = new RouteBadge(ViewMode.Calendar, source.getIndex());
        }

        value.setIcon(icons.get(source.getLabel()));
        return value;
    }
    
    private ValueTileView findSelectedRow()
    {
        // Linear scan of the displayed tiles; a selected day outside the grid yields null.
        if (selectedDate == null) return null;
        
        for (ValueTileView box : monthView.getDayViews())
        {
            if (box.getItem().isSameDay(selectedDate))
            {
                return box;
            }
        }
        
        return null;
    }
    
    private void refreshSelection()
    {
        monthView.highlightDay(selectedDate);
        TableView.reloadData(listView);
    }

    private void layoutViews()
    {
        // Weights split the screen into 9 units in landscape and 12 in portrait; the month takes
        // its weeks plus 1.25 and the table the rest, so a five-week month in portrait gives 6.25
        // to the month and 5.75 to the table.
        Point size = AppUtils.getScreenSize();
        boolean landscape = size.x > size.y;
        float total = landscape ? 9.0f : 12.0f;
        // The month grid's share of the screen grows with its number of weeks
        float calendarHeight = 1.0f*focusDate.getWeeksCount() + 1.25f;

        LinearLayout.LayoutParams monthLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, calendarHeight);
        monthView.setLayoutParams(monthLayout);

        LinearLayout.LayoutParams tableLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, total - calendarHeight);
        listView.setLayoutParams(tableLayout);

        // The month is rebound before assignRatings because that walk reads the new tiles.
        monthView.bindMonth(focusDate, landscape);
        monthView.highlightDay(selectedDate);

        assignRatings();
        TableView.reloadData(listView);
    }

    private void reload()
    {
        // entries is rebuilt on each reload, so runs added, edited or deleted on other screens
        // show up.
        entries = new ItemListBuilder(Period.Calendar, true);

        if (initialDate != null)
        {
            // A simulated date overrides any earlier selection on every reload.
            selectedDate = initialDate;
            focusDate = selectedDate.startOfMonth();

            layoutViews();
            refreshSelection();
        }
        else
        {
            if (focusDate == null)
            {
                // Without a remembered month, the view opens on the current month.
                focusDate = CalendarDate.today().startOfMonth();
            }

            layoutViews();
        }
    }
    
    @Override
    void markStarted()
    {
        super.markStarted();
        // Runs on every start, including returns from the run, plan and edit screens launched
        // here.
        reload();
    }
    //endregion
}
