/*
 * Lets the user edit a date and, unless set to date-only, a time of day, then hands the result
 * back through a callback. show() first asks the callback to prepare the dialog, then splits
 * dateTime into calendar fields in the optional time zone and seeds both pickers with them. The
 * pickers' listeners write into the selected fields. OK compares the selected fields with the
 * initial ones and rebuilds dateTime only when some differ, before calling onClosed.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

final class DateTimePickerDialog extends AppAlertDialog {

    /**
     * onBeforeShow runs at the start of show(), before dateTime or timeZone are read, so it can
     * still set them. onClosed is called from the OK handler only, with a flag saying whether any
     * field changed.
     */
    abstract static class DateTimeCallback {
        abstract void onBeforeShow(DateTimePickerDialog dialog);
        abstract void onClosed(DateTimePickerDialog dialog, boolean changed);
    }

    private boolean dateOnly;
    private TimePoint dateTime;
    private DateTimeCallback callback;
    private TimeZone timeZone;
    /**
     * Values captured when the pickers are seeded, compared with the selected fields on OK. Months
     * are zero-based, as in Calendar and DatePicker.
     */
    private int initialYear;
    private int initialMonth;
    private int initialDay;
    private int initialHour;
    private int initialMinute;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private int selectedHour;
    private int selectedMinute;
    private DatePicker datePicker;
    private TimePicker timePicker;

    DateTimePickerDialog(Context context) {
        super(context);
    }

    TimePoint getDateTime() {
        return dateTime;
    }

    void setDateTime(TimePoint dateTime) {
        this.dateTime = dateTime;
    }

    void setDateOnly(boolean dateOnly) {
        this.dateOnly = dateOnly;
    }

    void setCallback(DateTimeCallback callback) {
        this.callback = callback;
    }

    void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public void show() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (callback != null) {
            callback.onBeforeShow(this);
        }
        // With no dateTime set, the pickers start at the current moment.
        if (dateTime == null) {
            dateTime = TimePoint.now();
        }
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Calendar calendar = AppUtils.newCalendar();
        // The zone is switched after setTime. That keeps the instant, and the fields below are
        // then read in that zone.
        calendar.setTime(dateTime);
        if (timeZone != null) {
            calendar.setTimeZone(timeZone);
        }
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        initialYear = selectedYear;
        initialMonth = selectedMonth;
        initialDay = selectedDay;
        try {
            datePicker = new DatePicker(AppUtils.themedContext(context));
            datePicker.setCalendarViewShown(false);
            datePicker.init(initialYear, initialMonth, initialDay, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;
                }
            });
            datePicker.setLayoutParams(fillParams);
            layout.addView(datePicker);
            timePicker = new TimePicker(AppUtils.themedContext(context));
            // Date-only mode pins hour and minute to zero and hides the time picker, so changing
            // the date yields midnight of the chosen day on OK.
            if (dateOnly) {
                selectedHour = 0;
                initialHour = 0;
                selectedMinute = 0;
                initialMinute = 0;
                timePicker.setVisibility(View.GONE);
            } else {
                selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
                selectedMinute = calendar.get(Calendar.MINUTE);
                initialHour = selectedHour;
                initialMinute = selectedMinute;
                timePicker.setCurrentHour(initialHour);
                timePicker.setCurrentMinute(initialMinute);
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker picker, int hour, int minute) {
                        selectedHour = hour;
                        selectedMinute = minute;
                    }
                });
                timePicker.setVisibility(View.VISIBLE);
            }
            timePicker.setLayoutParams(fillParams);
            layout.addView(timePicker);
            setView(layout);
            setNegativeLabel(AppUtils.localize("Cancel"));
            setPositiveLabel(AppUtils.localize("OK"));
            setListener(new AlertDialogListener() {
                @Override
                void onPositive() {
                    // When the picked values equal the seeded ones, dateTime keeps its original
                    // object and onClosed still runs, with false.
                    boolean changed = selectedYear != initialYear
                            || selectedMonth != initialMonth
                            || selectedDay != initialDay
                            || selectedHour != initialHour
                            || selectedMinute != initialMinute;
                    if (changed) {
                        // Starts from the original dateTime in the same zone and overwrites only
                        // year through minute. Seconds and milliseconds of the original therefore
                        // carry over.
                        Calendar calendar = AppUtils.newCalendar();
                        calendar.setTime(dateTime);
                        if (timeZone != null) {
                            calendar.setTimeZone(timeZone);
                        }
                        calendar.set(Calendar.YEAR, selectedYear);
                        calendar.set(Calendar.MONTH, selectedMonth);
                        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        dateTime = new TimePoint(calendar.getTime());
                    }
                    if (callback != null) {
                        callback.onClosed(DateTimePickerDialog.this, changed);
                    }
                }
            });
            super.show();
        }
        catch (IllegalArgumentException e) {
            // A picker rejecting a value ends show() here with a log entry, and the dialog is not
            // shown.
            AppLog.logFormatted("DateTimePickerDialog.show", "exception, %s", e.toString());
        }
    }

    @Override
    void clearState() {
        // Only references are dropped. The int fields keep their values until the next show()
        // reseeds them.
        dateTime = null;
        timeZone = null;
        callback = null;
        datePicker = null;
        timePicker = null;
        super.clearState();
    }
}
