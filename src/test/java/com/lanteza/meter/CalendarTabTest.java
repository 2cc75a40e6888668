/*
 * Robolectric tests that drive the app's calendar screens and stored calendar settings through the
 * running app. Each test launches the app with StartAppTest, moves between activities with openTab
 * and follow, and reads what the screen shows as text from the decor view. The last test checks
 * the database row directly instead.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTabTest {
    /** The month view puts a stored run on its day; tapping the day lists the run below. */
    @Test
    public void storedRunShowsOnItsDay() {
        Activity top = StartAppTest.launch();
        // The run is added before the tab opens, so the month view is built with it already
        // stored.
        int runID = StoredRun.add();
        MeterApplication.openTab(Section.Calendar, top, false);
        top = StartAppTest.follow(top);
        MonthCalendarView month = StoredRun.find(top.getWindow().getDecorView(), MonthCalendarView.class);
        ValueTileView today = null;
        for (ValueTileView tile : month.getDayViews()) {
            // Every other day must be empty, so the test relies on StoredRun.add dating the run
            // today.
            if (tile.getItem().isSameDay(CalendarDate.today())) today = tile;
            else assertEquals(0, tile.getItems().size());
        }
        assertEquals(1, today.getItems().size());
        // The listed item's index must equal the id that add returned.
        assertEquals(runID, today.getItems().get(0).getIndex());
        today.performClick();
        // Idles so that the click's effect reaches the view before the texts are read.
        StartAppTest.idle(1);
        assertTrue(StoredRun.texts(top.getWindow().getDecorView()).contains("2.0 km"));
    }

    /** Settings > Calendar names the unset first weekday (0) Sunday, in its row and its choices. */
    @Test
    public void unsetFirstWeekdayIsSunday() {
        Activity top = StartAppTest.launch();
        // The purchase is applied before Settings is opened, so the calendar row is present when
        // tapped.
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.Settings, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("TabCalendar"));
        top = StartAppTest.follow(top);
        assertEquals(0, CalendarSettings.getStoredFirstWeekday());
        String texts = StoredRun.texts(top.getWindow().getDecorView());
        // The surrounding newlines make the match a whole line, so Sunday must be its own text
        // entry and not part of a longer one.
        assertTrue(texts.contains("\n" + AppUtils.getWeekdayName(Calendar.SUNDAY) + "\n"));
        assertFalse(texts.contains(AppUtils.getWeekdayName(Calendar.SATURDAY)));
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("CalendarSettingsFirstWeekday"));
        // The choices are read from the latest dialog, which the tap just opened.
        texts = StoredRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertFalse(texts.contains(AppUtils.getWeekdayName(Calendar.SATURDAY)));
    }

    /** The first start stores the default title list and the default note list of calendar events apart. */
    @Test
    public void firstStartStoresDefaultEventLists() {
        StartAppTest.launch();
        // Reads the row with key 1 straight from the calendar table; step moves to the first
        // result row.
        SqlStatement q = new SqlStatement("SELECT titleItems, noteItems FROM calendar WHERE key=1");
        q.step();
        // Each getString call reads the next column, so this one is titleItems and the next is
        // noteItems.
        assertEquals(MetricType4.toCsv(MetricType4.Activity, MetricType4.RunTime, MetricType4.Distance), q.getString());
        // Only a prefix is checked: the note list starts with route and map link, and more items
        // follow the comma.
        assertTrue(q.getString().startsWith(MetricType4.toCsv(MetricType4.Route, MetricType4.MapLink) + ","));
        q.close();
    }
}
