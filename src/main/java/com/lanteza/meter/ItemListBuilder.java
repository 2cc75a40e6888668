/*
 * Builds the list of MeterRow entries for a history view from cached runs and, in calendar mode,
 * from plan steps, then orders and labels them. The constructor runs a fixed pipeline chosen by
 * the Period mode: gather rows, snap their start to a week, month or year in some modes, sort them
 * with compare, then group and label them. Every step works in place on the inherited rows list.
 * compareDates is the one ordering rule, used both by the sort and by numberGroups when it decides
 * where a group ends. The descending flag set at construction flips the sign of every date
 * comparison.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

final class ItemListBuilder extends MeterRowList {
    /**
     * These formats are created once when the class loads, so the locale LocaleHelper returns at
     * that moment applies to all later labels; DAY_FORMAT uses the default locale with a long date
     * style.
     */
    private static final DateFormat YEAR_FORMAT = new SimpleDateFormat("y", LocaleHelper.getLocale());
    private static final DateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMMM y", LocaleHelper.getLocale());
    private static final DateFormat DAY_FORMAT = DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * Decides which pipeline the constructor runs and how many date fields compareDates checks
     * before it falls back to activity names.
     */
    private final Period mode;
    /**
     * Picks which of -1 and +1 compareDates returns for the earlier date.
     */
    private final boolean descending;

    ItemListBuilder(Period inGroups, boolean inNewestFirst) {
        mode = inGroups;
        descending = inNewestFirst;

        // Calendar mode adds plan entries, and it skips period alignment, merging and group
        // numbering; naming and labelling go to fillNames and assignLabels instead.
        if (mode == Period.Calendar) {
            addWorkouts();
            addPlanEntries();
            sortItems();
            fillNames();
            assignLabels();
        }
        else {
            addWorkouts();

            // Days needs no snapping because compareDates stops at the day of month for it, and
            // All ignores dates entirely.
            if (mode == Period.Years ||
                mode == Period.Months ||
                mode == Period.Weeks) {
                alignToPeriodStart();
            }

            sortItems();
            // numberGroups compares each row only with the one before it, so it depends on
            // sortItems having placed rows of the same period next to each other.
            mergeAdjacentRows();
            numberGroups();
            formatLabels();
        }
    }

    /**
     * Gives each row a groupIndex that rises by one whenever its date differs from the previous
     * row's, and a subIndex that counts rows within the current group from zero. Example: if rows
     * 0 and 1 compare equal and row 2 differs, the pairs are (0,0), (0,1), (1,0). An empty list is
     * left untouched.
     */
    private void numberGroups() {
        int itemCount = rows.size();

        if (itemCount > 0) {
            MeterRow previous = rows.get(0);
            previous.groupIndex = 0;
            previous.subIndex = 0;
            int groupId = 0;
            int subId = 0;

            for (int i = 1; i < itemCount; ++i) {
                MeterRow current = rows.get(i);

                // Null activities and false selection flags make compareDates decide on date
                // fields alone, so different activities in one period share a group; in All mode
                // this returns 0 for every pair, which puts all rows in group 0.
                if (compareDates(
                        previous.calendar, null, false,
                        current.calendar, null, false) == 0) {

                    ++subId;
                }
                else {
                    ++groupId;
                    subId = 0;
                }

                current.groupIndex = groupId;
                current.subIndex = subId;
                previous = current;
            }
        }
    }

    /**
     * Orders two rows by their calendars down to the precision the mode needs, then breaks ties by
     * activity name. Fields are compared in turn (year, month, day, then hour, minute and second),
     * and the first difference decides; milliseconds are not examined.
     */
    private int compareDates(
            Calendar left, final Activity2 leftActivity, boolean leftSelected,
            Calendar right, final Activity2 rightActivity, boolean rightSelected) {

        int leftValue;
        int rightValue;

        // With descending true, a row from 2019 compared with one from 2021 gets -1 and sorts
        // first; with descending false the same pair gets +1.
        if (descending) {
            leftValue = -1;
            rightValue = +1;
        }
        else {
            leftValue = +1;
            rightValue = -1;
        }

        // All mode ignores dates: rows compare equal when either activity is null or both have the
        // same id, and otherwise the collator compares their names.
        if (mode == Period.All) {
            if (leftActivity == null ||
                rightActivity == null ||
                leftActivity.getActivityId() == rightActivity.getActivityId()) {
                return 0;
            }

            return collator.compare(
                    leftActivity.getNameOrDefault(),
                    rightActivity.getNameOrDefault());
        }
        else {
            int leftYear = left.get(Calendar.YEAR);
            int rightYear = right.get(Calendar.YEAR);

            if (leftYear < rightYear) {
                return leftValue;
            }
            else if (leftYear > rightYear) {
                return rightValue;
            }

            // Years ranks same-year rows by a case-insensitive compareToIgnoreCase on names, not
            // by the collator that the other modes use.
            if (mode == Period.Years) {
                if (leftActivity == null ||
                    rightActivity == null ||
                    leftActivity.getActivityId() == rightActivity.getActivityId()) {
                    return 0;
                }

                return leftActivity.getNameOrDefault().compareToIgnoreCase(
                        rightActivity.getNameOrDefault());
            }

            int leftMonth = left.get(Calendar.MONTH);
            int rightMonth = right.get(Calendar.MONTH);

            if (leftMonth < rightMonth) {
                return leftValue;
            }
            else if (leftMonth > rightMonth) {
                return rightValue;
            }

            if (mode == Period.Months) {
                if (leftActivity == null ||
                    rightActivity == null ||
                    leftActivity.getActivityId() == rightActivity.getActivityId()) {
                    return 0;
                }

                return collator.compare(
                        leftActivity.getNameOrDefault(),
                        rightActivity.getNameOrDefault());
            }

            int leftDay = left.get(Calendar.DAY_OF_MONTH);
            int rightDay = right.get(Calendar.DAY_OF_MONTH);

            if (leftDay < rightDay) {
                return leftValue;
            }
            else if (leftDay > rightDay) {
                return rightValue;
            }

            // Weeks stops at the day of month, so its grouping rests on the calendars assigned in
            // alignToPeriodStart.
            if (mode == Period.Weeks ||
                mode == Period.Days) {
                if (leftActivity == null ||
                    rightActivity == null ||
                    leftActivity.getActivityId() == rightActivity.getActivityId()) {
                    return 0;
                }

                return collator.compare(
                        leftActivity.getNameOrDefault(),
                        rightActivity.getNameOrDefault());
            }

            // Remaining modes, such as Calendar, reach this point. A selected row, as each plan
            // entry is, ranks as if its time were later than an unselected row on the same day.
            // Two selected rows compare equal, so plan entries on one day are not ordered by time.
            if (leftSelected && rightSelected) {
                return 0;
            }
            else if (leftSelected && !rightSelected) {
                return rightValue;
            }
            else if (!leftSelected && rightSelected) {
                return leftValue;
            }

            int leftHour = left.get(Calendar.HOUR_OF_DAY);
            int rightHour = right.get(Calendar.HOUR_OF_DAY);

            if (leftHour < rightHour) {
                return leftValue;
            }
            else if (leftHour > rightHour) {
                return rightValue;
            }

            int leftMinute = left.get(Calendar.MINUTE);
            int rightMinute = right.get(Calendar.MINUTE);

            if (leftMinute < rightMinute) {
                return leftValue;
            }
            else if (leftMinute > rightMinute) {
                return rightValue;
            }

            int leftSecond = left.get(Calendar.SECOND);
            int rightSecond = right.get(Calendar.SECOND);

            if (leftSecond < rightSecond) {
                return leftValue;
            }
            else if (leftSecond > rightSecond) {
                return rightValue;
            }

            return 0;
        }
    }

    /**
     * Replaces each row's calendar with a new one built for the configured first weekday, and
     * moves startPoint to the start of the row's week, month or year through AppUtils. The
     * constructor calls this only for those three modes, so newStart is set in every case that
     * occurs.
     */
    private void alignToPeriodStart() {
        int firstDayOfWeek = CalendarSettings.getFirstWeekday();

        for (int i = 0; i < rows.size(); ++i) {
            MeterRow row = rows.get(i);

            Calendar newCal = AppUtils.calendarForFirstWeekday(firstDayOfWeek);
            TimePoint newStart = null;

            if (mode == Period.Weeks) {
                newStart = AppUtils.startOfWeek(newCal, row.startPoint);
            }
            else if (mode == Period.Months) {
                newStart = AppUtils.startOfMonth(newCal, row.startPoint);
            }
            else if (mode == Period.Years) {
                newStart = AppUtils.startOfYear(newCal, row.startPoint);
            }

            row.calendar = newCal;
            row.startPoint = newStart;
        }
    }

    /**
     * Sets each row's endPoint from its calendar's current time and formats the label from it:
     * Years gives the year alone, Months the month name and year, and Weeks and Days a long date.
     * Rows in other modes keep the text they already had.
     */
    private void formatLabels() {
        for (int i = 0; i < rows.size(); ++i) {
            MeterRow row = rows.get(i);

            row.endPoint = new TimePoint(row.calendar.getTime());

            if (mode == Period.Years) {
                row.text = YEAR_FORMAT.format(row.getEndPoint());
            }
            else if (mode == Period.Months) {
                row.text = MONTH_YEAR_FORMAT.format(row.getEndPoint());
            }
            else if (mode == Period.Weeks ||
                     mode == Period.Days) {
                row.text = DAY_FORMAT.format(row.getEndPoint());
            }
        }
    }

    /**
     * Adds one selected row for each persisted activity of each plan whose date mode is StartDate
     * or EndDate, dated by the activity's position in the plan.
     */
    private void addPlanEntries() {
        boolean canUsePlans = FeatureGate.isAvailable(Feature.Plans);

        for (PlanStore plan : PlanStore.getPlans()) {
            DateBoundary planDateMode = plan.getDateMode();

            if (planDateMode != DateBoundary.StartDate &&
                planDateMode != DateBoundary.EndDate) {
                continue;
            }

            // Counts every position, including null or unpersisted activities, so getDateAt
            // receives the step's real index within the plan.
            int itemCounter = 0;

            for (Activity2 activity : plan.getActivities()) {
                // Without the Plans feature only the first entries of a plan are listed.
                if (!canUsePlans) {
                    // The check runs before an item is added, so positions 0 to 6 (seven in all)
                    // are considered, and reaching the eighth stops the loop.
                    if (itemCounter > 6) {
                        break;
                    }
                }

                if (activity != null &&
                    Activity2.isPersistedId(activity.getActivityId())) {

                    // Add a new workout item based on the plan step.

                    MeterRow newItem = new MeterRow();
                    // selected marks the row as a plan entry; compareDates uses it to order plan
                    // rows against runs on the same day.
                    newItem.selected = true;
                    newItem.parent = activity;
                    newItem.previousLap = new FrequencyCounter<>();
                    newItem.previousLap.increment(newItem.parent.getActivityId());

                    newItem.startPoint = plan.getDateAt(itemCounter);
                    Calendar newCal = AppUtils.newCalendar();
                    newCal.setTime(newItem.startPoint);
                    newItem.calendar = newCal;

                    rows.add(newItem);
                }

                ++itemCounter;
            }
        }
    }

    /**
     * Turns each cached run into a row that carries per-run totals and maxima; the live run's id
     * and state are read once, before the loop. The row's parent is the run's activity, and its
     * child is that activity's summary activity, or the activity itself when it has none.
     */
    private void addWorkouts() {
        int currentRunId = RunModel.getRunId();
        boolean isReviewing = RunModel.getRunState() == RunState.Review;

        for (RunCache.RunCacheEntry entry : RunCache.getRuns()) {
            int backupId = entry.getRunId();

            // Skip flagged runs and runs without a start time. Skip the current run
            // unless we are in review mode.

            if (entry.getTemperature() != 0 ||
                entry.getStartTime() == null ||
                (backupId == currentRunId && !isReviewing)) {
                continue;
            }

            MeterRow item = new MeterRow();
            // sumZ counts runs, so each new row starts at one.
            item.sumZ = 1;
            item.index = backupId;
            item.code = entry.getAge();

            item.parent = Activity2.getById(entry.getSexValue());
            item.previousLap = new FrequencyCounter<>();
            item.previousLap.increment(item.parent.getActivityId());

            Activity2 child = item.parent.getSummaryActivity();

            if (child == null) {
                child = item.parent;
            }

            item.child = child;

            item.nextLap = new FrequencyCounter<>();
            item.nextLap.increment(item.child.getActivityId());

            item.sumU = entry.getWeight();
            item.sumV = entry.getAscent();
            item.sumW = entry.getDescent();
            item.maxSpeed = entry.getDistance();
            item.minSpeed = entry.getMaxSpeed();
            item.sumZ2 = entry.getSteps();
            item.sumA = entry.getAvgHeartRate();

            item.sumB = entry.getStepLength();

            // Step lengths below 1.0 are stored as 0; for example, 0.8 becomes 0 while 1.2 is
            // kept.
            if (item.sumB < 1.0) {
                item.sumB = 0;
            }

            item.startPoint = entry.getStartTime();
            item.zone = entry.getTimeZone();

            // The calendar takes the run's own time zone, so the date and time fields compared
            // later are read in that zone.
            Calendar newCal = AppUtils.newCalendar();
            newCal.setTime(item.startPoint);
            newCal.setTimeZone(item.zone);
            item.calendar = newCal;

            // Averaged values are stored as the value times sumU, with sumU itself in a paired
            // field; sums of such pairs divide to a sumU-weighted mean. For example, bike id 3
            // with sumU 2 stores 6 and 2. A value of zero or less leaves both fields unset.
            int bikeId = entry.getBikeId();

            if (bikeId > 0) {
                item.sumC = bikeId * item.sumU;
                item.sumD = item.sumU;
            }

            // Single-value fields such as maxE are copied only when the source value is positive.
            int powerTime = entry.getPeakPower1Min();

            if (powerTime > 0) {
                item.maxE = powerTime;
            }

            int activityCode = entry.getActivityId();

            if (activityCode > 0) {
                item.sumI = activityCode;
                item.sumK = item.sumU;
            }

            int routeId = entry.getRouteId();

            if (routeId > 0) {
                item.maxJ = routeId;
            }

            int maxCadence = entry.getMaxCrankRpm();

            if (maxCadence > 0) {
                item.sumF = maxCadence * item.sumU;
                item.sumG = item.sumU;
            }

            int shoesId = entry.getShoesId();

            if (shoesId > 0) {
                item.maxH = shoesId;
            }

            int maxHeartRate = entry.getMaxHeartRate();

            if (maxHeartRate > 0) {
                item.sumL = maxHeartRate * item.sumU;
                item.sumN = item.sumU;
            }

            int averagePower = entry.getPeakPower5Min();

            if (averagePower > 0) {
                // This pair holds the fourth power: 200 with sumU 1 gives 1.6e9, so the fourth
                // root of sumM divided by sumO gives back 200.
                item.sumM = Math.pow(averagePower, 4.0) * item.sumU;
                item.sumO = item.sumU;
            }

            int peakPower = entry.getMaxPowerTenSec();

            if (peakPower > 0) {
                item.sumP = peakPower * item.sumU;
                item.sumQ = item.sumU;
            }

            int maxBalance = entry.getAvgCadence();

            if (maxBalance > 0) {
                item.maxR = maxBalance;
            }

            item.sumS = entry.getStoppedTime();

            int maxStrideRate = entry.getMaxStepsPerMinute();

            if (maxStrideRate > 0) {
                item.maxT = maxStrideRate;
            }

            int maxStrideLength = entry.getSex();

            if (maxStrideLength > 0) {
                item.maxU = maxStrideLength;
            }

            int variability = entry.getPowerIntensity();

            if (variability > 0) {
                item.maxV = variability;
            }

            int aerobic = entry.getPowerOutput();

            if (aerobic > 0) {
                item.maxW = aerobic;
            }

            int peakPower1Hour = entry.getPeakPower1Hr();

            if (peakPower1Hour > 0) {
                item.maxX = peakPower1Hour;
            }

            int maxPower = entry.getMaxPower();

            if (maxPower > 0) {
                item.maxY = maxPower;
            }

            // Outside Calendar mode, a run whose child activity is not in summaries is dropped
            // after its row is built.
            if (mode == Period.Calendar ||
                item.child.isInSummaries()) {

                rows.add(item);
            }
        }
    }

    /**
     * Collections.sort is stable, so rows that compare equal keep the order in which they were
     * added.
     */
    private void sortItems() {
        Collections.sort(rows, this);
    }

    /**
     * Sorts by each row's calendar, child activity and selected flag through compareDates.
     */
    @Override
    public int compare(final MeterRow x, final MeterRow y) {
        return compareDates(
                x.calendar, x.child, x.selected,
                y.calendar, y.child, y.selected);
    }
}
