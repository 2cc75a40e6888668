/*
 * Speaks the time of day as the hour, the localized o'clock word and then the minute. The hour
 * follows the device's 12- or 24-hour clock setting.
 */
package com.lanteza.meter;

import java.util.Calendar;

final class TimeAnnouncer extends SpeechAnnouncer
{
	@Override
	void speakTimeOfDay(TimePoint time) {
		Calendar calendar = AppUtils.newCalendar();
		calendar.setTime(time);
		
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		if (!AppUtils.use24HourClock()) {
			// 12-hour mapping: hour 0 becomes 12, and 13 becomes 1 (13 % 12).
			hourOfDay %= 12;
			if (hourOfDay == 0) {
				hourOfDay = 12;
			}
		}
		
		// The minute is spoken as a plain number, so 9:05 reads as 9, o'clock, 5.
		int minute = calendar.get(Calendar.MINUTE);
		speakInteger(hourOfDay, Gender2.Masculine);
		appendFormat(" %s ", AppUtils.localize("AnnouncementWordOClock"));
		speakInteger(minute, Gender2.Masculine);
	}
}
