package com.lanteza.meter;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar (time of day cleared), with the month arithmetic the month view needs.
 * Weeks start on the weekday chosen in the calendar settings.
 */
final class CalendarDate implements Comparable<CalendarDate> {
	/**
	 * Only year, month and day are set and every other field stays cleared, so two instances of
	 * one day hold the same instant.
	 */
	private final Calendar calendar;

	CalendarDate(final Calendar source) {
		calendar = newCalendar();
		// After clear(), setting only the date leaves the time at midnight, so compareTo and
		// isSameDay ignore the time of day in the source.
		calendar.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH));
	}

	private static Calendar newCalendar() {
		final Calendar result = Calendar.getInstance();
		result.clear();
		// Read once per instance, so dates made before the setting changes keep the old week
		// start.
		result.setFirstDayOfWeek(CalendarSettings.getFirstWeekday());
		return result;
	}

	static CalendarDate today() {
		return new CalendarDate(Calendar.getInstance());
	}

	/// Returns a copy of the calendar of this day, so callers may change it freely
	Calendar getCalendar() {
		return (Calendar) calendar.clone();
	}

	Date toDate() {
		return calendar.getTime();
	}

	int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	private CalendarDate plus(final int field, final int amount) {
		final Calendar result = getCalendar();
		result.add(field, amount);
		return new CalendarDate(result);
	}

	CalendarDate startOfMonth() {
		final Calendar result = getCalendar();
		result.set(Calendar.DAY_OF_MONTH, 1);
		return new CalendarDate(result);
	}

	CalendarDate previousMonth() {
		// Moving from the first keeps the result on day 1 of the neighbouring month.
		return startOfMonth().plus(Calendar.MONTH, -1);
	}

	CalendarDate nextMonth() {
		return startOfMonth().plus(Calendar.MONTH, 1);
	}

	boolean isSameDay(final CalendarDate other) {
		return compareTo(other) == 0;
	}

	boolean isSameMonth(final CalendarDate other) {
		return (calendar.get(Calendar.YEAR) == other.calendar.get(Calendar.YEAR))
			&& (calendar.get(Calendar.MONTH) == other.calendar.get(Calendar.MONTH));
	}

	/// The first day shown for this month: the week start on or before the first of the month
	private CalendarDate firstShownDay() {
		final CalendarDate first = startOfMonth();
		// Days between the week start and the first of the month. With a Monday (2) start and a
		// Thursday (5) first, (5 - 2 + 7) % 7 = 3. With a Sunday (1) first, the +7 keeps the
		// result from going negative: (1 - 2 + 7) % 7 = 6.
		final int offset = (first.calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
		return first.plus(Calendar.DAY_OF_MONTH, -offset);
	}

	/// The number of weeks (rows) that the month of this day spans
	int getWeeksCount() {
		final CalendarDate first = startOfMonth();
		// Same offset as firstShownDay; the two must agree, or getWeeks misses or pads days.
		final int offset = (first.calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
		final int days = offset + first.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Rounds up to whole weeks. 3 leading days + 31 days = 34, giving 5 rows. 6 + 31 = 37
		// gives 6 rows. A 28-day month starting on the week start gives 4.
		return (days + 6) / 7;
	}

	/// The days of the weeks that the month spans, row by row, seven to a week
	CalendarDate[] getWeeks() {
		final CalendarDate first = firstShownDay();
		final CalendarDate[] days = new CalendarDate[getWeeksCount() * 7];
		for (int i = 0; i < days.length; i++) {
			// Counted from the first shown day, so the rows include days of the months on either
			// side.
			days[i] = first.plus(Calendar.DAY_OF_MONTH, i);
		}
		return days;
	}

	@Override
	public int compareTo(final CalendarDate other) {
		return Long.compare(calendar.getTimeInMillis(), other.calendar.getTimeInMillis());
	}
}
