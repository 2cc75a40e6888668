/*
 * Hosts a history screen for one calendar span. The span, date, date parts, summary activity id
 * and span title are copied from the launching intent into HistoryScreen arguments. The intent
 * builder stores both dates as epoch-second doubles, and a value of 0 is read back as null. As in
 * the other single-fragment hosts, the fragment is added only when the fixed-id container is
 * empty.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

public final class RunHistoryCalendarSpanActivity extends MeterBaseActivity {
    @Override
    View createContentView() {
        View v = new SafeFrameLayout(this);
        v.setId(android.R.id.widget_frame);
        // -1 is the value of MATCH_PARENT, so the frame fills its parent in both directions.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        v.setLayoutParams(params);
        RunHistoryCalendarSpanIntentBuilder args = new RunHistoryCalendarSpanIntentBuilder(getIntent());
        HistoryScreen.HistoryArgs prefs = new HistoryScreen.HistoryArgs();
        prefs.setSpan(args.getSpan());
        prefs.setDate(args.getDate());
        prefs.setDateComponents(args.getDateComponents());
        prefs.setSummaryActivityId(args.getSummaryActivityID());
        prefs.setSpanTitle(args.getSpanTitle());
        Fragment fragment = new HistoryScreen();
        fragment.setArguments(prefs.toBundle());
        // Skipping the add on recreation keeps a single fragment in the container.
        if (getSupportFragmentManager().findFragmentById(v.getId()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(v.getId(), fragment)
                    .commit();
        }
        return v;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(HistoryScreen.HistoryArgs.title());
    }

    static final class RunHistoryCalendarSpanIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {

        RunHistoryCalendarSpanIntentBuilder() {
            super(RunHistoryCalendarSpanActivity.class);
        }

        RunHistoryCalendarSpanIntentBuilder(Intent i) {
            super(i);
        }

        TimePoint getDate() {
            // 0 is the default for a missing extra, so a missing date returns null, and so does a
            // date stored at exactly epoch second 0.
            double v = getIntent2().getDoubleExtra(prefixedKey("date"), 0);
            return v != 0 ? TimePoint.ofSeconds(v) : null;
        }

        Calendar getDateComponents() {
            double v = getIntent2().getDoubleExtra(prefixedKey("dateComponents"), 0);
            // The same rule as getDate: the seconds are turned into a TimePoint and set on a new
            // Calendar from AppUtils.newCalendar, or null is returned when the value is 0.
            if (v != 0) {
                TimePoint dt2 = TimePoint.ofSeconds(v);
                Calendar c = AppUtils.newCalendar();
                c.setTime(dt2);
                return c;
            }
            return null;
        }

        Period getSpan() {
            // A missing span extra falls back to the code of Period.None.
            return Period.fromCode(getIntent2().getIntExtra(prefixedKey("span"), Period.None.getCode()));
        }

        String getSpanTitle() {
            return getIntent2().getStringExtra(prefixedKey("spanTitle"));
        }

        int getSummaryActivityID() {
            return getIntent2().getIntExtra(prefixedKey("summaryActivityID"), 0);
        }

        void setDate(TimePoint _value) {
            // Stores the date as epoch seconds, so getDate reads it back at that resolution;
            // _value must not be null.
            double v = _value.epochSeconds();
            getIntent2().putExtra(prefixedKey("date"), v);
        }

        void setDateComponents(Calendar _value) {
            // The Calendar is turned into a TimePoint before it is stored, so only the instant is
            // kept, not the calendar's other settings.
            double v = new TimePoint(_value).epochSeconds();
            getIntent2().putExtra(prefixedKey("dateComponents"), v);
        }

        void setSpan(Period _value) {
            getIntent2().putExtra(prefixedKey("span"), _value.getCode());
        }

        void setSpanTitle(String _value) {
            getIntent2().putExtra(prefixedKey("spanTitle"), _value);
        }

        void setSummaryActivityID(int _value) {
            getIntent2().putExtra(prefixedKey("summaryActivityID"), _value);
        }
    }
}
