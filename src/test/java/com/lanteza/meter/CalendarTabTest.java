package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTabTest {
    /** The month view puts a stored run on its day; tapping the day lists the run below. */
    @Test
    public void storedRunShowsOnItsDay() {
        Activity top = StartAppTest.launch();
        int runID = StoredRun.add();
        MeterApplication.openTab(Section.Calendar, top, false);
        top = StartAppTest.follow(top);
        MonthCalendarView month = StoredRun.find(top.getWindow().getDecorView(), MonthCalendarView.class);
        ValueTileView today = null;
        for (ValueTileView tile : month.getDayViews()) {
            if (tile.getItem().isSameDay(CalendarDate.today())) today = tile;
            else assertEquals(0, tile.getItems().size());
        }
        assertEquals(1, today.getItems().size());
        assertEquals(runID, today.getItems().get(0).getIndex());
        today.performClick();
        StartAppTest.idle(1);
        assertTrue(StoredRun.texts(top.getWindow().getDecorView()).contains("2.0 km"));
    }
}
