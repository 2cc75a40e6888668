/*
 * Lists the runs that started within one calendar day, week, month or year and belong to one
 * summary activity. It also names the CSV file and the share subject after that period. onCreate
 * reads the period, its date, the date's calendar fields and the activity id from the fragment
 * arguments through HistoryArgs, and picks a date pattern for the period. resetRuns,
 * getShareSubject and getFileName all read these fields, so they rely on onCreate having run.
 * resetRuns snaps each run's start to the start of its period and compares it with the stored date
 * components.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class HistoryScreen extends RunHistoryFragment
{
    private Period span;
    private TimePoint date;
    private Calendar dateComponents;
    private int activityId;
    private String activityName;
    private String subtitle;

    /**
     * Set in onCreate to suit the period: full date for days and weeks, year and month for months,
     * year alone for years. It stays null for any other period.
     */
    private DateFormat dateFormat;

    @Override
    String getShareSubject()
    {
        // Stays null for any period other than the four below. The subject joins the app name, the
        // localized period word, the formatted date and the activity name.
        String shareSubject = null;
        switch (span)
        {
            case Days:
                shareSubject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.localize("CalendarDay"), dateFormat.format(date), activityName);
                break;
            case Weeks:
                shareSubject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.localize("CalendarWeek"), dateFormat.format(date), activityName);
                break;
            case Months:
                shareSubject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.localize("CalendarMonth"), dateFormat.format(date), activityName);
                break;
            case Years:
                shareSubject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.localize("CalendarYear"), dateFormat.format(date), activityName);
                break;
        }
        return shareSubject;
    }

    @Override
    void resetRuns()
    {
        super.resetRuns();

        // One calendar is reused for every run; its first weekday comes from the settings and
        // decides where weeks begin.
        Calendar comparisonComponents = AppUtils.calendarForFirstWeekday(CalendarSettings.getFirstWeekday());

        final ArrayList<RunCache.RunCacheEntry> runs = RunCache.getRuns();

        int run, i;
        TimePoint startTime;
        // Walks the cached runs from last to first, so matching runs are added in reverse cache
        // order.
        for (i = runs.size() - 1; i >= 0; --i)
        {
            run = i;
            RunCache.RunCacheEntry runEntry = runs.get(run);
            int temp = runEntry.getTemperature();
            if (temp == 0)
            {
                Activity2 activity = Activity2.getById(runEntry.getSexValue());
                Activity2 summaryActivity = activity.getSummaryActivity();
                // A run counts for its summary activity when it has one, and for its own activity
                // otherwise.
                int localActivityId = summaryActivity != null ? summaryActivity.getActivityId() : activity.getActivityId();
                if (activityId == localActivityId)
                {
                    // The time zone is set per run, so period starts and the day comparison use
                    // the zone the run was recorded in.
                    comparisonComponents.setTimeZone(runEntry.getTimeZone());

                    startTime = runEntry.getStartTime();
                    if (startTime == null)
                    {
                        // A run without a start time is treated as starting now.
                        startTime = TimePoint.now();
                    }

                    // Days are not snapped; other periods move the start to the first day of its
                    // week, month or year. For a month period, a run on the 14th snaps to the 1st
                    // and matches when the stored components hold that 1st.
                    if (span == Period.Weeks)
                    {
                        startTime = AppUtils.startOfWeek(comparisonComponents, startTime);
                    }
                    else if (span == Period.Months)
                    {
                        startTime = AppUtils.startOfMonth(comparisonComponents, startTime);
                    }
                    else if (span == Period.Years)
                    {
                        startTime = AppUtils.startOfYear(comparisonComponents, startTime);
                    }
                    comparisonComponents.setTime(startTime);

                    // Comparing only year, month and day works because both sides are period
                    // starts; time of day is ignored.
                    if (comparisonComponents.get(Calendar.YEAR) == dateComponents.get(Calendar.YEAR)
                            && comparisonComponents.get(Calendar.MONTH) == dateComponents.get(Calendar.MONTH)
                            && comparisonComponents.get(Calendar.DAY_OF_MONTH) == dateComponents.get(Calendar.DAY_OF_MONTH))
                    {
                        RouteBadge runInfo = new RouteBadge(ViewMode.AllRuns, runEntry.getRunId());
                        addRun(runInfo);
                    }
                }
            }
        }

        // Runs once, after every matching run has been added.
        updateSelection();
    }

    @Override
    String getTitle()
    {
        return subtitle;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        HistoryArgs args = new HistoryArgs(getArguments());
        span = args.getSpan();
        date = args.getDate();
        dateComponents = args.getDateComponents();
        activityId = args.getSummaryActivityId();

        activityName = Activity2.getById(activityId).getNameOrDefault();
        subtitle = args.getSpanTitle();

        switch (span)
        {
            case Days:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", AppUtils.locale);
                break;
            case Weeks:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", AppUtils.locale);
                break;
            case Months:
                dateFormat = new SimpleDateFormat("yyyy-MM", AppUtils.locale);
                break;
            case Years:
                dateFormat = new SimpleDateFormat("yyyy", AppUtils.locale);
                break;
        }
    }

    @Override
    String getFileName()
    {
        String fileName = null;
        switch (span)
        {
            case Days:
                fileName = AppUtils.format("Day-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;
            case Weeks:
                fileName = AppUtils.format("Week-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;
            case Months:
                fileName = AppUtils.format("Month-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;
            case Years:
                fileName = AppUtils.format("Year-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;
        }

        // Spaces become hyphens. For a years period and the activity "Trail Run", the result is
        // Year-<yyyy>-Trail-Run.csv.
        if (fileName != null)
        {
            fileName = fileName.replace(" ", "-");
        }

        return fileName;
    }

    /**
     * Typed accessors over the argument bundle. Each setter writes one key that the matching
     * getter reads back, with a default when the key is absent.
     */
    static final class HistoryArgs extends ObservingFragment.DialogArgs
    {
        HistoryArgs()
        {
        }

        static String title()
        {
            return AppUtils.localize("History");
        }

        TimePoint getDate()
        {
            // A stored 0 is read as no date and returns null, so a date at epoch second 0 reads
            // back the same as a missing one.
            double seconds = bundle.getDouble(key("date"), 0);
            return seconds != 0 ? TimePoint.ofSeconds(seconds) : null;
        }
        void setDate(TimePoint date)
        {
            double seconds = date.epochSeconds();
            bundle.putDouble(key("date"), seconds);
        }

        Calendar getDateComponents()
        {
            // Builds a new calendar from the stored seconds on each call, or returns null when
            // nothing was stored.
            double seconds = bundle.getDouble(key("dateComponents"), 0);
            Calendar components = null;
            if (seconds != 0)
            {
                TimePoint date = TimePoint.ofSeconds(seconds);
                components = AppUtils.newCalendar();
                components.setTime(date);
            }
            return components;
        }
        void setDateComponents(Calendar date)
        {
            double seconds = new TimePoint(date).epochSeconds();
            bundle.putDouble(key("dateComponents"), seconds);
        }

        Period getSpan()
        {
            // Falls back to Period.None when no span was stored.
            return Period.fromCode(bundle.getInt(key("span"), Period.None.getCode()));
        }
        void setSpan(Period span)
        {
            bundle.putInt(key("span"), span.getCode());
        }

        String getSpanTitle()
        {
            return bundle.getString(key("spanTitle"));
        }
        void setSpanTitle(String title)
        {
            bundle.putString(key("spanTitle"), title);
        }

        int getSummaryActivityId()
        {
            // Defaults to activity id 0 when absent.
            return bundle.getInt(key("summaryActivityID"), 0);
        }
        void setSummaryActivityId(int activityId)
        {
            bundle.putInt(key("summaryActivityID"), activityId);
        }

        HistoryArgs(Bundle bundle)
        {
            super(bundle);
        }
    }
}
